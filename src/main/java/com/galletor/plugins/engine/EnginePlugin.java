/*
 * Cordova entry point that reads a command string and an optional engine name from the JavaScript
 * arguments and hands sendUCICommand actions to the shared EngineManager.
 */
package com.galletor.plugins.engine;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class EnginePlugin extends CordovaPlugin {
	public final String SEND_UCI_COMMAND = "sendUCICommand";
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {		
		String command, engine;
		
		try {
			command = args.length() > 0 ? args.getString(0) : "";
			engine = args.length() > 1 ? args.getString(1) : null;
			// Stores the name under "default" unless it is absent or the text "null" in any letter
			// case.
			if(engine != null && !"null".equalsIgnoreCase(engine)) {
                Native.engines.put("default", engine);
			}
		} catch (JSONException e) {
			// Malformed arguments return false before any command is processed.
			return false;
		}
		
		if(action.equals(SEND_UCI_COMMAND)) {
		    EngineManager.getInstance().processCommand(command, callbackContext, cordova.getActivity());
		}
		
	    // Every call that gets this far, whatever the action, is answered with NO_RESULT and a
	    // kept callback, so engine output can arrive later.
	    PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
	    r.setKeepCallback(true);
	    callbackContext.sendPluginResult(r);
	    
		return true;
	}


}
