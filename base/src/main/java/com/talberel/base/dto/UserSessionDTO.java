/*
 * Holds the user name, client IP and user object of one stored login session.
 */
package com.talberel.base.dto;

import com.talberel.base.entity.User;

import lombok.Data;

@Data
public class UserSessionDTO {

    private String userName;

    private String ip;

    private User user;

    public void buildUser(User user) {
        this.user = user;
    }
}
