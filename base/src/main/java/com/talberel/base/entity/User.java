/*
 * Holds a user, identified here only by user name.
 */
package com.talberel.base.entity;

import lombok.Data;

@Data
public class User {

    private String userName;
}
