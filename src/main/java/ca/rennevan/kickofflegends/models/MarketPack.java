/*
 * Describes a purchasable pack: its price, in-game millions, store SKU and display currency, with
 * at most one of two highlight flags set.
 */
package ca.rennevan.kickofflegends.models;

public class MarketPack {
	public double price;
	public Integer millions;
	public String sku;
	public boolean isMostPopular;
	public boolean isBestValue;
	public String currency = "usd";

	public MarketPack(double price, Integer millions, String sku) {
		this.millions = millions;
		this.price = price;
		this.sku = sku;
		isMostPopular = false;
		isBestValue = false;
	}

	/**
	 * Each flag setter clears the other flag and returns this for chaining.
	 */
	public MarketPack setMostPopular(){
		isMostPopular = true;
		isBestValue = false;
		return this;
	}

	public MarketPack setBestValue(){
		isMostPopular = false;
		isBestValue = true;
		return this;
	}
}
