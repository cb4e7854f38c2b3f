/*
 * Plain holder for a blog entry's title, content and url; the no-argument constructor leaves all
 * three null.
 */
package com.tordator.samsung.en.components;

public class EntradaBlog {
	public String url;
	public String title;
	public String content;

	public EntradaBlog(String title, String content, String url) {
		this.url = url;
		this.title = title;
		this.content = content;
	}
	
	public EntradaBlog() {
		
	}
	
}
