/*
 * Parses JSON reply bodies: arrays of items and of categories are appended to caller-supplied
 * lists, and a score reply gives an int. The list parsers never clear the list and return only how
 * many entries they added. Each entry needs every key read here, and a missing key or wrong type
 * ends parsing at that entry.
 */
package com.sydalia.util;

import com.sydalia.data.CatogaryInfo;
import com.sydalia.data.Item;
import com.sydalia.net.data.NetDefines;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JasonUtil
{

	public static final String CATOGARY_ID = "catogary_id";
	public static final String IMAGE_FILENAME = "imgFilename";
	public static final String ITEM_ID = "item_id";
	public static final String SCROE = "score";
	public static final String TEXT = "text";
	public static final String TITLE = "title";

	/***
	 * @return 条目数量
	 */
	public static int parseResponseItems(String responseBody, ArrayList<Item> datas)
	{
		// start marks where this call's entries begin, so the count in the catch block excludes
		// entries already in the list: with 5 entries and the third missing title, two are added
		// and 2 is returned.
		int size = 0;
		int start = datas.size();
		try
		{
			JSONArray array = new JSONArray(responseBody);
			JSONObject obj;
			size = array.length();
			for (int i = 0; i < size; i++)
			{
				obj = array.getJSONObject(i);
				if (obj != null)
				{
					Item info = new Item();
					info.catogary = obj.getInt(CATOGARY_ID);
					info.imgFilename = obj.getString(IMAGE_FILENAME);
					info.item_id = obj.getInt(ITEM_ID);
					info.score = obj.getInt(SCROE);
					info.text = obj.getString(TEXT);
					info.title = obj.getString(TITLE);

					datas.add(info);
				}
			}
		}
		catch (JSONException e)
		{
			// entries parsed before the bad one stay in datas, and are counted
			size = datas.size() - start;
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Returns -1 for a non-success result or a reply that can't be parsed.
	 */
	public static int parseResponseScore(String responseBody)
	{
		int score = -1;
		try
		{
			JSONObject obj = new JSONObject(responseBody);
			int result = obj.getInt("result");
			// The reply needs an integer result, and score is read only when result equals
			// RET_SUCCESS.
			score = (result == NetDefines.RET_SUCCESS) ? obj.getInt("score") : -1;
		}
		catch (JSONException e)
		{
			score = -1;
			e.printStackTrace();
		}
		return score;
	}

	/**
	 * Category keys here are written in camel case, unlike the underscore item keys above.
	 */
	public static int parseResponseCatagoryList(String input, ArrayList<CatogaryInfo> datas)
	{
		int size = 0;
		int start = datas.size();
		try
		{
			JSONArray array = new JSONArray(input);
			JSONObject obj;
			size = array.length();
			for (int i = 0; i < size; i++)
			{
				obj = array.getJSONObject(i);
				if (obj != null)
				{
					CatogaryInfo info = new CatogaryInfo();
					info.catagoryId = obj.getInt("catogaryId");
					info.name = obj.getString("catogaryName");
					// Only the integer 1 means selected; any other integer gives false.
					info.isSelected = obj.getInt("isSelected") == 1;

					datas.add(info);
				}
			}
		}
		catch (JSONException e)
		{
			// entries parsed before the bad one stay in datas, and are counted
			size = datas.size() - start;
			e.printStackTrace();
		}
		return size;
	}

}
