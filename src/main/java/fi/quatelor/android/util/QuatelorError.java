/*
 * Turns a server error JSON response into a type, a reason and a localized message. The
 * constructor parses at once and the getters only return the results. Only the first object entry
 * in "errors" is examined. If its name is "ValidatorError", its "type" decides the result:
 * "required" gives REQUIRED_FIELD_MISSING, "user defined" gives ALREADY_IN_USE and anything else
 * gives INVALID_FORMAT. Any other response keeps the unknown values. The context must be non-null,
 * because the unknown message is always read from it.
 */
package fi.quatelor.android.util;

import android.content.Context;

import fi.quatelor.android.dev.R;

import java.util.Iterator;

import org.json.JSONObject;

public class QuatelorError {
	public enum QuatelorErrorType {REQUIRED_FIELD_MISSING, INVALID_FORMAT, ALREADY_IN_USE, ERROR_TYPE_UNKNOWN}
	public enum QuatelorErrorReason {VALIDATION_FAILED, ERROR_REASON_UNKNOWN}
	
	private QuatelorErrorType errorType;
	private QuatelorErrorReason errorReason;
	private String errorMessage;
	
	private Context context;
	
	public QuatelorError(JSONObject errorResponse, Context context){
		this.context = context;
		this.getErrorTypeAndMessage(errorResponse);
	}
	
	private void getErrorTypeAndMessage(JSONObject errorResponse){
		// Reason, type and message stay unknown unless a validator error is found.
		this.errorReason = QuatelorErrorReason.ERROR_REASON_UNKNOWN;
		this.errorType = QuatelorErrorType.ERROR_TYPE_UNKNOWN;
		this.errorMessage = this.context.getString(R.string.error_unknown);
		
		if(errorResponse != null){
			
			JSONObject errors = errorResponse.optJSONObject("errors");
			
			if(errors != null){
				
				JSONObject errorObject = null;
				
				String key = null, field = null;
				// If there are several object entries, only the first one the iterator yields is
				// reported, and its key becomes the field name.
				Iterator<?> keys = errors.keys();
				
				while(keys.hasNext()){
					key = (String) keys.next();
					
					if (errors.opt(key) instanceof JSONObject) {
						errorObject = (JSONObject) errors.opt(key);
						field = key;
						break;
					}
				}
				
				// With no object entry in "errors" there is no validator error.
				String errorName = errorObject == null ? "" : errorObject.optString("name");
								
				if(errorName.equals("ValidatorError")){
					this.errorReason = QuatelorErrorReason.VALIDATION_FAILED;
					
					String validatorType = errorObject.optString("type");

					if(validatorType.equals("required")){
						this.errorType = QuatelorErrorType.REQUIRED_FIELD_MISSING;
						// The offending key is inserted into the message as a format argument. For
						// example, a key "email" fills the placeholder of
						// error_required_field_missing.
						this.errorMessage = this.context.getString(R.string.error_required_field_missing, field);
					}
					else if(validatorType.equals("user defined")){
						this.errorType = QuatelorErrorType.ALREADY_IN_USE;
						this.errorMessage = this.context.getString(R.string.error_already_in_use, field);
					}
					else{
						this.errorType = QuatelorErrorType.INVALID_FORMAT;
						this.errorMessage = this.context.getString(R.string.error_validation_failed, field);
					}
				}
			}
		}
	}
	
	public String getErrorMessage(){
		
		return this.errorMessage;
	}
	
	public QuatelorErrorReason getErrorReason(){
		
		return this.errorReason;
	}
	
	public QuatelorErrorType getErrorType(){
		
		return this.errorType;
	}
}
