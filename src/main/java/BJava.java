/*
 * Runs a text editor whose text can be saved to or loaded from a file, and can show the FileStore
 * screen. startApp builds the single TextBox and its commands. commandAction opens a save, load or
 * about form and records in pendingAction which one is up. OK on that form reads the typed name,
 * writes or reads the file through FileStore, and returns to the editor.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class BJava extends MIDlet implements CommandListener {

	private FileStore fileStore;
	private Display display;
	private TextBox inputBox;
		
	/**
	 * commandAction tells commands apart by reference, not by label, so two commands with the same
	 * text still act differently.
	 */
	private Command exitCommand = new Command("Выход", Command.ITEM, 0);
	private Command saveCommand = new Command("Сохранить", Command.ITEM, 0);
	private Command loadCommand = new Command("Загрузить",Command.ITEM, 0);
	private Command okCommand = new Command("OK", Command.EXIT, 0);
	private Command cancelCommand = new Command("Отмена", Command.EXIT, 0);
	private Command startCommand = new Command("Старт",Command.ITEM, 0);
	private Command backCommand = new Command("Выход", Command.ITEM, 0);
	private Command aboutCommand = new Command("О программе",Command.ITEM, 0);
	
	/**
	 * Pre-fills the file-name field; after each OK on a save or load form it keeps the last typed
	 * name for the next form.
	 */
	String fileName = new String("file:///0:/Lib/");
	int pendingAction=0; // действие с файлом. 0 - не указано, 1 - запись, 2 - чтение
	/**
	 * Passed to FileStore on both save and load, so a saved file is read back in the same encoding.
	 */
	int encodingMode=2;
	
	public final void startApp() {
		display = Display.getDisplay(this);
		// Limited to 512 characters; in MIDP, an insert of loaded text that would pass this size
		// throws IllegalArgumentException.
		inputBox = new TextBox("Демоинтерпретатор","",512,TextField.ANY);
		
		fileStore = new FileStore();
		
		inputBox.addCommand(exitCommand);
		inputBox.addCommand(startCommand);
		inputBox.addCommand(saveCommand);
		inputBox.addCommand(loadCommand);
		inputBox.addCommand(aboutCommand);
		inputBox.setCommandListener(this);
		
		display.setCurrent(inputBox);

	}
	
	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
	}

	public final void commandAction(Command command, Displayable displayable) {
		
		if (command == exitCommand) {
			
			notifyDestroyed();
			
		} else if (command == backCommand) {
			// стартовое меню
			fileStore.stop();
			display.setCurrent(inputBox);
			
		} else if (command == startCommand) {
			fileStore.start();
			fileStore.setCommandListener(this);
			// MIDP ignores adding a command a screen already has, so pressing Старт again adds no
			// second Выход.
			fileStore.addCommand(backCommand);
			
			Display.getDisplay(this).setCurrent(fileStore);
			
		} else if (command == saveCommand) {
			// указание имени файла и сохранение (если 2 пункт - загрузка)
			
			TextField fileNameField = new TextField("Имя файла:", fileName,40,TextField.ANY);
			Form form = new Form("Сохранить");
			form.append(fileNameField);
			form.addCommand(okCommand);
			form.addCommand(cancelCommand);
			form.setCommandListener(this);
						
			Display.getDisplay(this).setCurrent(form);
			
			pendingAction=1;
			
		} else if (command == loadCommand) {
			
			TextField fileNameField = new TextField("Имя файла:", fileName,40,TextField.ANY);
			Form form = new Form("Загрузить");
			form.append(fileNameField);
			form.addCommand(okCommand);
			form.addCommand(cancelCommand);
			form.setCommandListener(this);
						
			Display.getDisplay(this).setCurrent(form);
			
			pendingAction=2;
		} else if (command == aboutCommand) {
			StringItem aboutString1 = new StringItem("","console.example");
			StringItem aboutString2 = new StringItem("","Консоль для мобильных телефонов. Все права защищены 2005 (с)");
			StringItem aboutString3 = new StringItem("","Страна, Город");
			
			Form form = new Form("О программе");
			form.append(aboutString1);
			form.append(aboutString2);
			form.append(aboutString3);
			form.addCommand(okCommand);
			
			form.setCommandListener(this);
						
			Display.getDisplay(this).setCurrent(form);
			
			// Cleared so that OK on this form skips the file branch, whose cast of item 0 to
			// TextField would fail on a StringItem.
			pendingAction=0;
		}
		
		
		// применение
		if (command == okCommand) {
			
			if (pendingAction > 0) {
				
				// Reached only after a save or load form, whose single item is the file-name
				// field.
				Form form = (Form) displayable;
				fileName = ((TextField) form.get(0)).getString();
				
				if (pendingAction==1) {
					fileStore.writeFile(fileName,encodingMode,inputBox.getString());
				}
				
				if (pendingAction==2) {
					// Clears the whole text first so the file's text replaces it instead of being
					// inserted ahead of it.
					inputBox.delete(0,inputBox.size());
					inputBox.insert(fileStore.readFile(fileName,0,encodingMode),0);
				}
			}
			
			Display.getDisplay(this).setCurrent(inputBox);
			
		} else if (command == cancelCommand) {
			
			Display.getDisplay(this).setCurrent(inputBox);
			
		}
		
	}

}
