/**
 * The main menu's link item (text 250): shown only when the JAD property Options-URL gives an
 * address, which launch() opens (openUrl ends the MIDlet after the platform request).
 */
public class Options
{
	public static final Options instance = new Options();

	private String url;

	public void attach(GameCanvasScreen canvas)
	{
		url = GameCanvasScreen.getAppProperty("Options-URL");
	}

	public boolean isAvailable(int item)
	{
		return url != null;
	}

	public void launch()
	{
		GameCanvasScreen.openUrl(url);
	}
}
