/*
 * Holds one news story parsed from JSON. Each key is read on its own, so a missing key leaves only
 * that field null. Summary, body, author and date become styled Spanned text, while the rest stay
 * plain strings. The raw JSON is kept for getJSONString, and stories compare by id.
 */
package com.tordator.samsung.en.objects;

import android.text.Html;
import android.text.Spanned;

import org.json.JSONException;
import org.json.JSONObject;

public class News {
	public String text = null; // titulo
	public Spanned summary = null; // resumen
	public String sectionName = null; // categoria
	public String id = null; // id
	public Spanned spText = null; // texto (Spanned)
	public String url = null; // enlace
	public String imageURL = null; // foto
	public Spanned author = null; // autor
	public String leyendaFoto = null; // pieFoto
	public Spanned fecha = null; // fecha

	
	private String JSONString = null;
	
	public News() {
		
	}
	
	/**
	 * If the string is not valid JSON, the exception is swallowed: every field stays null, but
	 * getJSONString still returns the raw input.
	 */
	public News(String jsonString) {
		try {
			this.JSONString = jsonString;
			JSONObject newsJSON = new JSONObject(JSONString);
			getNewsProperties(newsJSON);
		} catch (JSONException je) {
		}
	}

	public News(JSONObject newsJSON) {
		JSONString = newsJSON.toString();
		getNewsProperties(newsJSON);
	}
	
	private void getNewsProperties(JSONObject newsJSON) {
		try {
			imageURL = newsJSON.getString("foto");
		} catch (Exception ex) {}

		try {
			text = newsJSON.getString("titulo");
		} catch (Exception ex) {}

		try {
			summary = Html.fromHtml(newsJSON.getString("resumen"));
		} catch (Exception ex) {}

		try {
			id = newsJSON.getString("id");
		} catch (Exception ex) {}

		try {
			url = newsJSON.getString("enlace");
		} catch (Exception ex) {}

		try {
			sectionName = newsJSON.getString("categoria");
		} catch (Exception ex) {}

		try {
			spText = Html.fromHtml(newsJSON.getString("texto"));
		} catch (Exception ex) {}
		
		try {
			// The author is wrapped in bold tags, and the date below in italic tags, before HTML
			// conversion, so both come back styled.
			author = Html.fromHtml("<b>" + newsJSON.getString("autor") + "</b>");
		} catch (Exception ex) {}
		
		try {
			fecha = Html.fromHtml("<i>" + newsJSON.getString("fecha") + "</i>");
		} catch (Exception ex) {}
		
		try {
			leyendaFoto = newsJSON.getString("pieFoto");
		} catch (Exception ex) {}
	}
	
	public String getJSONString() {
		return JSONString;
	}
	
	public boolean equals(String JSONString) {
		// Parses the string into a temporary story, so invalid JSON yields a null id and matches
		// only a story that also has no id.
		return equals(new News(JSONString)); 
	}
	
	public boolean equals(News obj) {
		// Two stories without an id are taken as the same.
		return obj != null && (this.id == null ? obj.id == null : this.id.equalsIgnoreCase(obj.id));
	}

}
