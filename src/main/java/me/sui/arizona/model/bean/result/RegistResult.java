package me.sui.arizona.model.bean.result;

/**
 * 注册时使用
 *
 */
public class RegistResult {

}
