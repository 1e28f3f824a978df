/*
 * Lets the page place the native balance button over a rectangle. The page calls showBalanceButton
 * with an array [left, top, width, height]. The JS rejects anything other than a four-element
 * array with a console message and sends nothing. execute rounds the four values and hands the
 * rectangle to the game view controller, and no result is sent back to the page.
 */
package com.ralnevan.android.sphybrid.command;

import com.ralnevan.android.sphybrid.utils.Log;
import com.ralnevan.android.sphybrid.widgets.WGFViewRect;

import java.util.Map;

import jp.obtarel.dot.Dot;

public class ShowBalanceButtonCommand implements Command {

	@Override
	public String getName() {

		return "/show_balance_button";
	}

	@Override
	public String getJSInterface() {
		// Values are placed in the URL unencoded, so left=10.5 arrives as the text "10.5" and is
		// parsed as a float.
		return "window.sphybrid.showBalanceButton = function(rect){"+
				" if(rect instanceof Array && rect.length == 4){" +
				"   location.href=\"sphybrid://"+ this.getName() + "#"+
				"left=\" + rect[0] + \"&" +
				"top=\" + rect[1] + \"&" +
				"width=\" + rect[2] + \"&" +
				"height=\" + rect[3];" +
				" }else{ " +
				" console.log(\"error, invalid rect parameter\");" +
				"  }};";
	}

	@Override
	public void execute(Dot activity, Map<String, String> params) {
		Log.d("ShowBalanceButton" , "input"+params.toString());
		// Fractional values, as computed layouts give, are rounded to whole pixels. A missing or
		// non-numeric value throws, and no callback reports it to the page.
		int left = Math.round(Float.parseFloat(params.get("left")));
		int top = Math.round(Float.parseFloat(params.get("top")));
		int width = Math.round(Float.parseFloat(params.get("width")));
		int height = Math.round(Float.parseFloat(params.get("height")));
		// For [10.4, 20.6, 100, 50] the button gets left 10, top 21, width 100 and height 50.
		activity.getGameViewController().showBalanceButton(new WGFViewRect(left, top, width, height));
	}



}
