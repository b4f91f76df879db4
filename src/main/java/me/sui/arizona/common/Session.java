/*
 * Mutable holder for the token, logged-in user and library menu list; each field starts null.
 */
package me.sui.arizona.common;

import java.util.List;

import me.sui.arizona.model.bean.result.LibMenuListResult;
import me.sui.arizona.model.bean.result.LoginResult;

public class Session {
	
	public String token;

	public LoginResult.User user;
	
	public List<LibMenuListResult.Menu> menuList;
	
}
