/*
 * Declares an AsyncTask that takes Order arguments and returns a String.
 */
package com.taltanex.bus.net;

import android.os.AsyncTask;

import com.taltanex.bus.domain.Order;

public class TicketWorker extends AsyncTask<Order,Void,String>{

	@Override
	protected String doInBackground(Order... params) {
		return null;
	}
}
