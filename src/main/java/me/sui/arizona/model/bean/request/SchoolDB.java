/*
 * Holds the school table's name and four column names, plus a CREATE TABLE statement built from
 * them with an autoincrementing integer key and three varchar columns.
 */
package me.sui.arizona.model.bean.request;

/**
 * 院校信息
 *
 */
public interface SchoolDB {
	
	static final String TABLE_NAME = "school";
	
	static final String ID = "_id";
	static final String SCHOOLID = "schoolId";
	static final String SCHOOLNAME = "schoolName";
	static final String SCHOOLSPELL = "schoolSpell";
	
	//院校表
	final static String SCHOOLSQL="CREATE TABLE "+TABLE_NAME+"( " +
											 ID+" integer primary key autoincrement," +
											 SCHOOLID+" varchar(10) , " +
											 SCHOOLNAME+" varchar(40) ," +
											 SCHOOLSPELL+" varchar(20)) ";

}
