package app.callback;

/**
 * A simple callback interface to supply boolean as asynchronous callback result
 */
public interface BooleanCallback {

	/**
	 * Called when the asynchronous operation gets done.
	 * @param result the asynchronous result.
	 */
	void onResult(boolean result);

}
