// Stand-in for the wider system's sign-in service, which issues the tokens that this service only checks
// (WebSocket login, UserSessionUtils.getCurrentUserName). It is not that service: it signs an HMAC256 JWT
// holding the claim "account" for the account given, with token.secret from application.properties.
// JDK only. Run from the project root: java stubs/IssueToken.java alice
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class IssueToken {

    public static void main(String[] args) throws Exception {
        Properties settings = new Properties();
        try (InputStream in = Files.newInputStream(Path.of("base/src/main/resources/application.properties"))) {
            settings.load(in);
        }
        long expiresAt = System.currentTimeMillis() / 1000 + 60 * Long.parseLong(settings.getProperty("token.expire.time"));
        Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
        String header = "{\"alg\":\"HS256\",\"typ\":\"JWT\"}";
        String payload = String.format("{\"account\":\"%s\",\"exp\":%d}", args[0], expiresAt);
        String unsigned = base64.encodeToString(header.getBytes(StandardCharsets.UTF_8)) + "."
                + base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(settings.getProperty("token.secret").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        System.out.println(unsigned + "." + base64.encodeToString(mac.doFinal(unsigned.getBytes(StandardCharsets.UTF_8))));
    }
}
