/*
 * Shared constants for passing data between components: string keys for values stored in an
 * Android Bundle, and integer codes that identify messages sent to a Handler. The codes fall into
 * separate numeric groups: small codes for the input box and system actions, 8000s for framework
 * settings, 9000s for SDK text and item fields, 10000s for default login and payment steps, and
 * 20000s for status prompts. No two integer codes here share a value, so one Handler can switch
 * over all of them without clashes.
 */
package proj.unions;

public interface IUnion
{
	//Bundle中存储key的相关常量
	public static final String KEY_UNION_TYPE = "KEY_UNION_TYPE";
	public static final String KEY_UUID = "KEY_UUID";
	public static final String KEY_SID = "KEY_SID";
	public static final String KEY_LOGINID = "KEY_LOGINID";
	public static final String KEY_MSG_TYPE = "KEY_MSG_TYPE";
	public static final String KEY_PAY_TYPE = "KEY_PAY_TYPE";
	public static final String KEY_PAY_WEBSITE = "KEY_PAY_WEBSITE";	//支付点
	
	/**
	 * Keys for role, server, grade and order values; whoever puts a value under one of these keys
	 * and whoever reads it must use the same constant.
	 */
	public static final String KEY_SERVERID = "KEY_SERVERID";
	public static final String KEY_ROLENAME = "KEY_ROLENAME";
	public static final String KEY_ROLEID = "KEY_ROLEID";
	public static final String KEY_GRADE = "KEY_GRADE";
	public static final String KEY_CUSTOMINFO = "KEY_CUSTOMINFO";
	public static final String KEY_ORDERID = "KEY_ORDERID";
	
	/**
	 * Keys for event data: a name, a count and the data itself.
	 */
	public static final String KEY_EVENT_NAME = "KEY_EVENT_NAME";
	public static final String KEY_COUNT = "KEY_COUNT";
	public static final String KEY_EVENT_DATA = "KEY_EVENT_DATA";
	
	//与Handler通信的消息
	public static final int MSG_DEFAULT_SHOW_LOGIN = 10000;		//打开登录界面
	public static final int MSG_DEFAULT_SHOW_PAYMENT = 10001;	//打开支付界面
	public static final int MSG_DEFAULT_LOGIN_COMPLETED = 10002;	//登录完成
	public static final int MSG_DEFAULT_PAY_COMPLETED = 10003;	//支付完成
	
	public static final int MSG_SDK_SHOW_MESSAGE = 9000;	//弹出文本
	public static final int MSG_SDK_USER_NAME = 9001;	//注册用户名
	public static final int MSG_SDK_PASSWORD = 9002;	//密码
	public static final int MSG_SDK_ITEM_NAME = 9003;	//道具名称
	public static final int MSG_SDK_ITEM_COUNT = 9004;	//数量
	public static final int MSG_SDK_ITEM_SINGLE_PRICE = 9005;	//单价
	public static final int MSG_SDK_ITEM_EX_INFO = 9006;	//扩展信息item_ex_info
	public static final int MSG_SDK_CLOSE_SCREEN = 9010;	//关闭Activity
	
	/**
	 * Codes for the input box, vibration, opening a URL and the IME stay well below 8000, so they
	 * cannot collide with the framework and SDK ranges.
	 */
	public static final int MSG_HIDE_EDITBOX = 2;
	public static final int MSG_SHOW_EDITBOX = 1;
	public static final int MSG_SET_EDITBOX = 3;
	public static final int MSG_VIBRATE = 12;
	public static final int MSG_OPEN_URL = 11;
	public static final int MSG_CLOSE_IME = 13;
	public static final int MSG_IME_FULL_SCREEN = 21;
	public static final int MSG_IME_HALF_SCREEN = 22;
	
	/**
	 * Unlike the KEY_ constants, this key's string value differs from its constant name, so code
	 * should refer to the constant rather than type the text.
	 */
	public static final String MSG_KEY_CONTENT = "content";
	
	//框架中的相关
	public static final int MSG_SDK_DELAY_INIT = 8000;	//SDK延迟初始化
	/**
	 * Runs on without gaps from the delayed-init code 8000 up to 8009.
	 */
	public static final int MSG_SDK_APP_ID = 8001;
	public static final int MSG_SDK_APP_KEY = 8002;
	public static final int MSG_SDK_MERCHANT_ID = 8003;
	public static final int MSG_SDK_SERVER_SEQ_NUM = 8004;
	public static final int MSG_SDK_NAME = 8005;
	public static final int MSG_SDK_PAY_LIST_WEBSITE = 8006;	//支付点
	public static final int MSG_SDK_CP_WEBSITE = 8007;
	public static final int MSG_SDK_PAY_LIST_NOT_CLOSE = 8008;
	public static final int MSG_SDK_SEND_EVENT_TO_SERVER = 8009;	//是否自动上传事件数据
	
	
	//各渠道SDK启动时的提示信息
	public static final int MSG_DEFAULT_INIT_START = 20000;		//SDK正在初始化
	public static final int MSG_DEFAULT_INIT_NOW = 20001;		//SDK初始化
	public static final int MSG_DEFAULT_INIT_SUCCESS = 20002;	//SDK初始化成功
	public static final int MSG_DEFAULT_INIT_FAILED = 20003;	//SDK初始化失败
	
	/**
	 * Within 20000 to 20033, the tens digit picks the phase (0 init, 1 login, 2 pay, 3 member) and
	 * the units digit picks the step (0 start, 1 now, 2 success, 3 failed). For example, 20023 is
	 * pay failed. The declaration order here differs from numeric order, so go by the value.
	 */
	public static final int MSG_DEFAULT_PAY_START = 20020;		//SDK正在支付
	public static final int MSG_DEFAULT_PAY_NOW = 20021;		//SDK支付
	public static final int MSG_DEFAULT_PAY_SUCCESS = 20022;	//SDK支付成功
	public static final int MSG_DEFAULT_PAY_FAILLED = 20023;	//SDK支付失败
	
	public static final int MSG_DEFAULT_LOGIN_START = 20010;	//SDK正在登录
	public static final int MSG_DEFAULT_LOGIN_NOW = 20011;	//SDK登录
	public static final int MSG_DEFAULT_LOGIN_SUCCESS = 20012;
	public static final int MSG_DEFAULT_LOGIN_FAILLED = 20013;
	
	public static final int MSG_DEFAULT_MEMBER_START = 20030;	//SDK正在注销
	public static final int MSG_DEFAULT_MEMBER_NOW = 20031;		//SDK注销
	public static final int MSG_DEFAULT_MEMBER_SUCCESS = 20032;	//SDK已注销
	public static final int MSG_DEFAULT_MEMBER_FAILLED = 20033;
}
