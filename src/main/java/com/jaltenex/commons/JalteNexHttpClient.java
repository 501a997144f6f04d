package com.jaltenex.commons;

import java.io.IOException;

/**
 * Both execute forms run the same request, and asyncExecute runs it on a background task.
 */
public interface JalteNexHttpClient {
	
	/**
	 * sync execute http request action
	 * @throws IOException
	 * @throws HttpException
	 */
	public JalteNexHttpResponse syncExecute() throws IOException, HttpException;
	
	/**
	 * async execute http request action
	 */
	public void asyncExecute(OnAsynExecute onExecute);
	
	/**
	 * Callback used by asyncExecute; its methods are invoked from onPostExecute, after the
	 * background request finishes.
	 */
	public interface OnAsynExecute {
		/**
		 * Returning true makes the request release its ApiCall once onSuccess or onFaild has
		 * returned.
		 */
		public boolean close();
		
		/**
		 * resp is null when the request had already been closed.
		 */
		public void onSuccess(JalteNexHttpResponse resp);
		
		public void onFaild(Exception ex);
	}
}
