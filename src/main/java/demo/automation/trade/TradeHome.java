/*
 * Starts the JavaFX trading window. start reads trade.properties, builds the form around one
 * KiteConnect, asks for a request token to open a session, and then shows the stage. The form's
 * controls and isMock are static fields, so each build replaces them, and subclasses read the
 * values of whichever form was built last. The Start button passes that same KiteConnect to a
 * TradeProcess running on a background thread. That thread therefore uses the access token set by
 * the login, even though the form was built before the login.
 */
package demo.automation.trade;

import com.zerodhatech.kiteconnect.KiteConnect;
import com.zerodhatech.kiteconnect.kitehttp.exceptions.KiteException;
import com.zerodhatech.models.User;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.apache.log4j.Logger;
import org.json.JSONException;

/**
 * The trade window and the start of the program. The controls and isMock are static, so that
 * TradeProcess and TriggerOrder, which extend this class, share the ones of the window.
 */
public class TradeHome extends Application {
	static Logger log = Logger.getLogger(TradeHome.class);

	/**
	 * Static, so there is one set per JVM: buildForm overwrites them and every reader sees the
	 * latest form, and they stay null until buildForm has run.
	 */
	protected static TextField stockNameTxt, quantityTxt, userPriceTxt, execPriceTxt, roundTxt, modifyTxtX, modifyTxtY,
			extendedModifyTxtX, extendedModifyTxtY, extendedTimesTxt, exitQtyTxt, ltpTxt, niftyTxt, sensexTxt, statusTxt;
	protected static RadioButton misProdRb, cncProdRb, userRb, execRb, extendedYesRb, exitYesRb;
	protected static TextArea statusTextArea;
	/**
	 * Read from the mock property in start; it stays false when the file or the key is missing.
	 */
	protected static boolean isMock = false;
	/**
	 * Created on the first Start press and then kept, so Pause reaches the same object the threads
	 * run.
	 */
	TradeProcess tradeProcess;

	public static void main(String[] args) {
		launch(args);
	}

	/**
	 * Reads trade.properties from the working directory, logs in through the request token
	 * dialog and opens the window, also when the login fails.
	 */
	@Override
	public void start(Stage stage) {
		Properties settings = new Properties();
		// A missing or unreadable file is only logged; settings stay empty and every getProperty
		// below returns null.
		try (FileInputStream in = new FileInputStream("trade.properties")) {
			settings.load(in);
		} catch (IOException e) {
			log.error("Could not read trade.properties" + e.getMessage() + ";;" + e);
		}
		isMock = Boolean.parseBoolean(settings.getProperty("mock"));
		KiteConnect kiteConnect = new KiteConnect(settings.getProperty("kite.apiKey"));
		// The form must be built before the dialog, because the login callback writes to
		// statusTxt, which buildForm creates.
		stage.setScene(new Scene(buildForm(kiteConnect)));
		stage.setTitle("Trade");
		TextInputDialog dialog = new TextInputDialog();
		dialog.setHeaderText("Log in at " + kiteConnect.getLoginURL() + "\nand enter the request token:");
		// showAndWait blocks until the dialog closes; on Cancel the Optional is empty, no session
		// is made, and the window still opens.
		dialog.showAndWait().ifPresent(requestToken -> {
			try {
				// trim drops spaces or a line break picked up when the token is pasted.
				User user = kiteConnect.generateSession(requestToken.trim(), settings.getProperty("kite.apiSecret"));
				// The tokens go onto the same KiteConnect that the Start button passes on, so
				// later calls use this session.
				kiteConnect.setAccessToken(user.accessToken);
				kiteConnect.setPublicToken(user.publicToken);
				statusTxt.setText("Logged in as " + user.userId);
			} catch (JSONException | IOException | KiteException e) {
				// A KiteException gives its text through its message field, and other exceptions
				// through getMessage.
				String message = e instanceof KiteException ? ((KiteException) e).message : e.getMessage();
				log.error("Login failed!" + message + ";;" + e);
				statusTxt.setText("Login failed! " + message);
			}
		});
		stage.show();
	}

	/**
	 * Builds the form. Start runs the window's one TradeProcess on a new daemon thread, Pause
	 * pauses it.
	 */
	public Parent buildForm(KiteConnect kiteConnect) {
		stockNameTxt = new TextField();
		stockNameTxt.setPromptText("EXCHANGE:SYMBOL");
		quantityTxt = new TextField();
		misProdRb = new RadioButton("MIS");
		cncProdRb = new RadioButton("CNC");
		// The first argument starts selected, so the form opens on CNC, executed price, extended
		// No and exit No.
		toggle(cncProdRb, misProdRb);
		userRb = new RadioButton("User price");
		userPriceTxt = new TextField();
		execRb = new RadioButton("Executed price +/-");
		execPriceTxt = new TextField();
		roundTxt = new TextField();
		toggle(execRb, userRb);
		modifyTxtX = new TextField();
		modifyTxtY = new TextField();
		extendedYesRb = new RadioButton("Yes");
		RadioButton extendedNoRb = new RadioButton("No");
		toggle(extendedNoRb, extendedYesRb);
		extendedModifyTxtX = new TextField();
		extendedModifyTxtY = new TextField();
		extendedTimesTxt = new TextField();
		exitYesRb = new RadioButton("Yes");
		RadioButton exitNoRb = new RadioButton("No");
		toggle(exitNoRb, exitYesRb);
		exitQtyTxt = new TextField();
		ltpTxt = new TextField();
		niftyTxt = new TextField();
		niftyTxt.setEditable(false);
		sensexTxt = new TextField();
		sensexTxt.setEditable(false);
		statusTxt = new TextField();
		statusTxt.setPrefColumnCount(40);
		statusTextArea = new TextArea();
		Button startBtn = new Button("Start");
		startBtn.setOnAction(e -> {
			if (tradeProcess == null) {
				tradeProcess = new TradeProcess(kiteConnect);
			}
			Thread thread = new Thread(tradeProcess);
			// Daemon, so a running loop does not keep the JVM alive after the window closes; each
			// press starts a new thread on the same TradeProcess.
			thread.setDaemon(true);
			thread.start();
		});
		Button pauseBtn = new Button("Pause");
		pauseBtn.setOnAction(e -> {
			if (tradeProcess != null) {
				tradeProcess.pause();
			}
		});

		GridPane grid = new GridPane();
		grid.setHgap(8);
		grid.setVgap(6);
		grid.setPadding(new Insets(10));
		row(grid, "Stock (EXCHANGE:SYMBOL)", stockNameTxt);
		row(grid, "Quantity", quantityTxt);
		row(grid, "Product", misProdRb, cncProdRb);
		row(grid, "Trigger price", userRb, userPriceTxt);
		row(grid, "", execRb, execPriceTxt, new Label("Round to"), roundTxt);
		row(grid, "Modify X / Y", modifyTxtX, modifyTxtY);
		row(grid, "Extended", extendedYesRb, extendedNoRb);
		row(grid, "Extended X / Y / times", extendedModifyTxtX, extendedModifyTxtY, extendedTimesTxt);
		row(grid, "Exit", exitYesRb, exitNoRb, new Label("Exit quantity"), exitQtyTxt);
		row(grid, "LTP", ltpTxt);
		row(grid, "NIFTY 50 / SENSEX", niftyTxt, sensexTxt);
		row(grid, "Status", statusTxt);
		row(grid, "", startBtn, pauseBtn);
		grid.add(statusTextArea, 0, grid.getRowCount(), 2, 1);
		return grid;
	}

	private static void row(GridPane grid, String label, Node... nodes) {
		// Each call appends a row below the last one: the label goes in column 0 and the nodes,
		// spaced 8 apart, in column 1.
		grid.addRow(grid.getRowCount(), new Label(label), new HBox(8, nodes));
	}

	private static void toggle(RadioButton selected, RadioButton other) {
		ToggleGroup group = new ToggleGroup();
		selected.setToggleGroup(group);
		other.setToggleGroup(group);
		selected.setSelected(true);
	}
}
