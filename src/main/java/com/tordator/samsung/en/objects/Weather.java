/*
 * Maps a weather icon path to one of four display states and stores the matching drawable resource
 * in wIcon, alongside the degrees and wState strings that callers set.
 */
package com.tordator.samsung.en.objects;

import com.tordator.samsung.en.R;

public class Weather {

	public String degrees;
	public String wState;
	/**
	 * State codes run from 2 to 5; 0 means the icon path matched none of them.
	 */
	private int actualWeather = 0;
	private int SOL = 2;
	private int LLUVIA = 3;
	private int NUBLADO = 4;
	private int TORMENTA = 5;
	
	/**
	 * Defaults to the SOL icon until setIcon finds a match.
	 */
	public int wIcon = R.drawable.sol;
	
	public void setIcon(String icon) {
		actualWeather = getCurrentStateFromIcon(icon);
		// An unmatched path leaves wIcon as it was, so the element keeps its previous icon rather
		// than resetting.
		if(actualWeather==SOL)
			wIcon = R.drawable.sol;
		else if (actualWeather==LLUVIA)
			wIcon = R.drawable.lluvia;
		else if (actualWeather==NUBLADO)
			wIcon = R.drawable.nublado;
		else if (actualWeather==TORMENTA)
			wIcon = R.drawable.tormenta;
	}
	
	private int getCurrentStateFromIcon(String icon) {
		int currentState = 0;
		// Matching is exact and case-sensitive on the whole path. Snow, sleet, flurries and both
		// storm icons map to TORMENTA; the chance-of icons and cloud, fog, haze, smoke and dust
		// map to NUBLADO; showers and rain map to LLUVIA; sunny, mostly sunny and icy map to SOL.
		if(icon.equals("/ig/images/weather/flurries.gif") || icon.equals("/ig/images/weather/snow.gif") ||
				icon.equals("/ig/images/weather/sleet.gif") || icon.equals("/ig/images/weather/storm.gif") || icon.equals("/ig/images/weather/thunderstorm.gif")){
			currentState = TORMENTA;
		} else if(icon.equals("/ig/images/weather/chance_of_snow.gif") || icon.equals("/ig/images/weather/chance_of_rain.gif") ||
				icon.equals("/ig/images/weather/chance_of_storm.gif") || icon.equals("/ig/images/weather/mist.gif") || icon.equals("/ig/images/weather/mostly_cloudy.gif") ||
				icon.equals("/ig/images/weather/partly_cloudy.gif") || icon.equals("/ig/images/weather/cloudy.gif") || icon.equals("/ig/images/weather/fog.gif") ||
				icon.equals("/ig/images/weather/foggy.gif") || icon.equals("/ig/images/weather/smoke.gif") || icon.equals("/ig/images/weather/hazy.gif") || icon.equals("/ig/images/weather/dusty.gif")){
			currentState = NUBLADO;
		} else if(icon.equals("/ig/images/weather/showers.gif") || icon.equals("/ig/images/weather/rain.gif") ||
				icon.equals("/ig/images/weather/rain_snow.gif")){
			currentState = LLUVIA;
		} else if(icon.equals("/ig/images/weather/sunny.gif") || icon.equals("/ig/images/weather/mostly_sunny.gif") ||
				icon.equals("/ig/images/weather/icy.gif")){
			currentState = SOL;
		}
		
		return currentState;
	}
	
}
