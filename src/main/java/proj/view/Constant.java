/*
 * Integer message codes for spinner, input, confirmation, toast, browser and website events, plus
 * string keys naming a message's title, content and button texts.
 */
package proj.view;

public interface Constant {
	
	int MSG_SHOW_SPINNER = 0;
	int MSG_HIDE_SPINNER = 1;
	int MSG_SETUP_INPUT = 2;
	int MSG_COMPLETE_INPUT = 3;
	int MSG_TOAST = 4;
	int MSG_SETUP_CONFIRM = 5;
	int MSG_POSITIVE_CONFIRM = 6;
	int MSG_NEGATIVE_CONFIRM = 7;
	int MSG_NO_BROWSER = 8;
	int MSG_VISIT_OUR_WEBSITE = 10;
	
	String MSG_KEY_NEGATIVE_BUTTON = "negative_button";
	String MSG_KEY_POSITIVE_BUTTON = "positive_button";
	String MSG_KEY_TITLE = "title";
	String MSG_KEY_CONTENT = "content";
}
