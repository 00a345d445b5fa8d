/*
 * Pairs the key passed back for decryption with the public key.
 */
package com.talberel.base.dto;

import lombok.Data;

@Data
public class KeyPairDTO {

    private String key;

    private String publicKey;
}
