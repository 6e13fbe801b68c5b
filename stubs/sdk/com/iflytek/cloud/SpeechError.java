// Stand-in for the iFlytek cloud speech SDK (not served): why speaking failed.
package com.iflytek.cloud;

public class SpeechError extends Exception {

	public SpeechError(int errorCode, String description) {
		super(errorCode + ": " + description);
	}
}
