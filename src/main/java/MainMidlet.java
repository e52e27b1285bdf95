/*
 * The constructor creates the GameCanvas and reads the URL application property, and every start
 * shows the canvas. shutdown and openUrl use the static instance to leave the MIDlet or to hand
 * the URL to the platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet{

	private static GameCanvas gameScreen;
	private static Display display;
	public static MainMidlet instance = null;
	private static String url = null;
	
	protected void startApp() {
		display.setCurrent(gameScreen);
	}
	
	public MainMidlet(){
		try{
			url = getAppProperty("URL");
			instance = this;
			gameScreen = new GameCanvas();
			display = Display.getDisplay(this);
		}catch(Exception e){
		}
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
	
	public static void shutdown(){
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
	
	/**
	 * Without a URL, the call only stores a default for a later call; destroyApp(false) runs in
	 * either case.
	 */
	public final void openUrl(){
		try {
			if(url != null){
				this.platformRequest(url);
			}else{
				url = "http://wap.games.example/";
			}
		} catch (Exception e){
		}
		this.destroyApp(false);
	}

}
