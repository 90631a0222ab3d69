/*
 * Lists the two request methods, POST and GET, as enum constants.
 */
package com.torlavik.commons.worm.enums;

public enum HttpWormMethod {
    POST,
    GET;
}
