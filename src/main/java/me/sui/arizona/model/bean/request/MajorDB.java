/*
 * Holds the major table's name, its three column names and a CREATE TABLE statement built from
 * them, so callers can reuse one spelling.
 */
package me.sui.arizona.model.bean.request;

/**
 * 专业表
 *
 */
public interface MajorDB {
	
	static final String TABLE_NAME = "major";
	
	//int id
	static final String ID = "_id";
	static final String MAJORID = "majorId";
	static final String MAJORNAME = "majorName";
	
	//专业表
	final static String MAJORSQL="CREATE TABLE "+TABLE_NAME+"( " +
											 ID+" integer primary key autoincrement , " +
											 MAJORID+" varchar(10) , " +
											 MAJORNAME+" varchar(40) )";
}
