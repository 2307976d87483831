/*
 * Holds the base URLs the login screens prepend to API paths. Each base has a variant without
 * ":80", which is HTTP's default port, so both forms name the same server.
 */
package com.example.bucuoyo;

public class Model {
		public static final String BUTAURL_L = "http://api.shop.example/";
		public static final String BUTAURL = "http://api.shop.example:80/";
		public static final String DATAURL_L = "http://data.shop.example/";
		public static final String DATAURL = "http://data.shop.example:80/";
		public static final String SHAREURL = "http://data.shop.example:80/api/shop/shopinfo";
		public static final String ORDERURL = "http://data.shop.example/#/customer/myorder/";
}
