/*
 * Holds one static configuration constant naming an upload directory.
 */
package me.sui.arizona.common;

public class AppCfg {
    public static final String UPLOAD_DIRECTORY = "";
}
