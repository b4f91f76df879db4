/*
 * Groups string constants by kind; BANNER_TYPE holds the value marking a web banner.
 */
package me.sui.arizona.common;

public class Constants {

    public interface BANNER_TYPE{
        String WEB="web";
    }
}
