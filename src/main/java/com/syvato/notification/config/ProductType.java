package com.syvato.notification.config;

/**
 * First value is the cid, second the statistics cid; GOKeyboard and GOKeyboardOld share one
 * statistics cid.
 */
public enum ProductType {
	GOKeyboard("4", "56"), // GO键盘
	GOKeyboardOld("9", "56"), // GO键盘
	GOKeyboardPro("39", "119"), // GO键盘收费版
	HiKeyboard("53", "131"), // Hi键盘

	GOsms("6", "6"), // GO短信
	GOLocker("7", "26"), // GO锁屏
	ZeroLauncher("8", "73"), // 零号桌面

	ZeroCamera("21", "87"), // 零号相机
	SPhotoEditor("52", "128"), // SPhoto Editor
	GoWeather("12", "2"), // GO天气
	GoSecurity("37", "106"), // GO安全
	AceSecurity("49", "124"), // Ace Security
	GoLauncher("5", "1"),

	AppLocker("20", "100"), // 应用锁
	ZeroSpeed("15", "91"), // 零号加速
	AceCleaner("47", "123"), // ACE清理大师
	LetsClean("63", "138"), // LetsClean
	GoDIAL("34", "93"),
	NextLauncher("11", "13"), // NEXT桌面
	DoubleOpen("35", "105"), // 双开应用
	NextBrowser("32", "21"), // NEXT浏览器
	GoMusicPlayer("38", "109"), // GO音乐
	GoDarlingAlarm("44", "113"),
	GOPowerMaster("16", "5"), // 省电大师
	
	GoPowerMasterPro("43", "121"), // 省电大师 专业版
	GoPowerMasterPlus("51", "127"), // GO省电大师加强版
	BlueBattery("66", "141"), // Blue Battery
	
	GoMultiple("50", "126"), // GO分身
	MusicPlayerMaster("54", "132"), // Music Player Master
	SimpleClock("55", "129"), // Simple Clock
	MyWeatherReporter("58", "133"), // MyWeatherReporter
	BrightestFlashlight("46", "122"), // Brightest Flashlight
	ZeroFlashlight("41", "112"), // Zero Flashlight
	CoolSMS("59", "134"), // Cool SMS
	VLauncher("60", "135"), // V Launcher
	GoTransfer("45", "120"), // GO转移
	CuckooNews("36", "107"),
	ColorJump("40", "116"), // GO 彩跳
	NetworkSecurity("57", "125"); ; // Network Security

	private String mCid;
	private String mStatisticCid;

	private ProductType(String cid, String statisticCid) {
		mCid = cid;
		mStatisticCid = statisticCid;
	}

	public String getCid() {
		return mCid;
	}

	public String getStatisticCid() {
		return mStatisticCid;
	}
}
