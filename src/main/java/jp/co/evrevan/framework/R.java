package jp.co.evrevan.framework;

public final class R {
	private R(){}
	
	public static final class string{
		public static final int app_name =0x7f050000;
		private string(){}
	}
	
	public static final class id {
	    private id(){}
	    public static final int title = 0x7f020014;
	}
	
	public static final class drawable {
	    private drawable(){}
	    public static final int notify_panel_notification_icon_bg = 0x7f010000;
	}
	
}
