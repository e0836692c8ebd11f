/*
 * Plain holder of four public strings; EngineHost fills such objects from {name=value} arguments.
 */
package com.lanmenix.RSEngine;

/**
 * The feed post the engine fills in for facebookShareFeed. postImg is optional.
 */
public class ShareFacebookFeed {
	public String appLink;
	public String appName;
	public String postDescription;
	public String postImg;
}
