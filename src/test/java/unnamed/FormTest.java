/*
 * Forms behind the start-up check, by keys and commands on the test site: J13 fields, J14 GET and
 * POST, J15 upload from the JSR-75 file system (root user.home/.microemulator/filesystem, here a
 * fresh folder with c/up.txt), J16 login profiles; then the rules of form values and reset.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;
import org.junit.BeforeClass;
import org.junit.Test;

public class FormTest {
    static MessageBrowser b;

    @BeforeClass
    public static void start() throws Exception {
        File home = Files.createTempDirectory("formtest").toFile();
        System.setProperty("user.home", home.getPath());
        File c = new File(home, ".microemulator/filesystem/c");
        c.mkdirs();
        Files.write(new File(c, "up.txt").toPath(), "twelve bytes".getBytes());
        b = Emu.browser();
    }

    static BrowserScreen tab() { return (BrowserScreen) b.getCurrentTab(); }
    static PageView pv() { return tab().pageView; }
    static Display display() { return Display.getDisplay(GameCanvas.getInstance().getMidlet()); }
    static FormField field(String key) { return (FormField) el(key); }

    static void on(Runnable r) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        display().callSerially(() -> { try { r.run(); } finally { done.countDown(); } });
        done.await();
    }

    static boolean shows(String title, String... texts) throws Exception {
        return Emu.waitFor(() -> {
            boolean all = title.equals(pv().getTitle());
            for (String t : texts) all &= pv().getPageText().indexOf(t) >= 0;
            return Boolean.valueOf(all);
        });
    }

    static void open(String page, String title) throws Exception {
        on(() -> b.onCommand(54, -1));
        b.commandHandler.loadUrl("http://www.example.com/" + page);
        assertTrue(shows(title));
    }

    /** The field named so, or else the button or choice of that value. */
    static Element el(String key) {
        for (Object o : pv().items)
            if (o instanceof SelectField ? key.equals(((SelectField) o).name) : o instanceof FormField
                    && (key.equals(((FormField) o).name) || key.equals(((FormField) o).value))) return (Element) o;
        return null;
    }

    /** A key: its code and game action, to the open popup menu or else to the page's tab. */
    static void key(int code, int action) throws Exception {
        MessageEvent k = new MessageEvent(257);
        k.wParam = code;
        k.lParam = action;
        on(() -> { if (b.dialog != null) b.handleEvent(k); else tab().handleEvent(k); });
    }

    static void fire(String key) throws Exception {
        Element e = el(key);
        on(() -> pv().focusedItem = e);
        key(-5, 8);
    }

    /** The pixels of the page with its open popup. */
    static int[] popup() throws Exception {
        javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(pv().viewWidth, pv().viewHeight);
        on(() -> pv().paint(img.getGraphics()));
        int[] rgb = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        return rgb;
    }

    static void enter(String key, String text) throws Exception {
        fire(key);
        on(() -> pv().insertText(text));
    }

    /** Text typed into the native TextBox, then OK. */
    static void typeInBox(String text) throws Exception {
        assertTrue(Emu.waitFor(() -> Boolean.valueOf(display().getCurrent() instanceof TextBox)));
        java.lang.reflect.Field f = BrowserScreen.class.getDeclaredField("submitCommand");
        f.setAccessible(true);
        Command c = (Command) f.get(null);
        TextBox box = (TextBox) display().getCurrent();
        on(() -> { box.setString(text); tab().commandAction(c, box); });
    }

    @Test
    public void fieldsJob() throws Exception {
        open("form.html", "Form test");
        fire("comment");
        key(-2, 6);
        typeInBox("Hi there");
        assertEquals("Hi there 101", field("comment").value + " " + pv().kind);
        fire("terms");
        fire("small");
        assertTrue(field("terms").selected && field("small").selected && !field("large").selected);
        SelectField colour = (SelectField) el("colour");
        fire("colour");
        assertEquals(102, pv().kind);
        key(-2, 6);
        on(() -> tab().onCommand(94, -1));
        assertEquals("Blue", ((SelectOption) colour.options.elementAt(colour.chosenIndex)).value);
        // A multiple select draws each option as it will be sent, the page's preselection too.
        SelectField also = (SelectField) el("also");
        SelectOption video = (SelectOption) also.options.elementAt(1);
        on(() -> { pv().scrollY = 20 - also.top; pv().bufferDirty = true; });
        fire("also");
        int[] before = popup();
        on(() -> tab().onCommand(94, -1));
        assertFalse(video.selected);
        assertFalse("the preselected option was drawn checked", java.util.Arrays.equals(before, popup()));
        on(() -> tab().onCommand(95, -1));
        Capabilities.copyText("XY");
        fire("pass");
        on(() -> tab().onCommand(33, -1));
        assertEquals("XY", field("pass").value);
    }

    @Test
    public void submitJob() throws Exception {
        open("form.html", "Form test");
        enter("q", "two words");
        fire("where");
        key(-2, 6);
        on(() -> tab().onCommand(94, -1));
        fire("Search");
        assertTrue(shows("Form result", "Method: GET", "q = two words", "where = news"));
        open("form.html", "Form test");
        fire("terms");
        fire("Send");
        assertTrue(shows("Form result", "Method: POST", "terms = on", "colour = orange", "send = Send"));
    }

    @Test
    public void uploadJob() throws Exception {
        open("form.html", "Form test");
        fire("upload");
        BrowseHandler chooser = (BrowseHandler) GameCanvas.getInstance().getScreen();
        on(() -> chooser.onCommand(114, -1));
        on(() -> chooser.onCommand(114, -1));
        assertEquals("file:///c/up.txt", field("upload").value);
        fire("Upload");
        assertTrue(shows("Form result", "title = My picture", "upload = file up.txt", "(12 bytes)"));
    }

    @Test
    public void loginProfileJob() throws Exception {
        AccountScreen.resetProfiles();
        open("login.html", "Sign in");
        enter("user", "alice");
        enter("password", "pw1");
        fire("Sign in");
        assertEquals(BrowserController.ALERT_KIND_ERROR, b.listMenu.getMessageId());
        on(() -> b.onCommand(98, -1));
        on(() -> ((ActionScreen) GameCanvas.getInstance().getScreen()).onCommand(85, -1));
        String[] saved = (String[]) AccountScreen.profiles.elementAt(0);
        assertEquals("alice pw1", saved[1] + " " + saved[2]);
        assertTrue(shows("Form result"));
        on(() -> tab().onCommand(97, -1));
        assertTrue(shows("Sign in"));
        on(() -> { field("user").value = ""; field("password").value = ""; });
        fire("user");
        assertEquals(3, b.dialog.getItemCount());
        key(51, 0);
        assertEquals("alice pw1", field("user").value + " " + field("password").value);
        fire("user");
        key(49, 0);
        typeInBox("bob");
        assertEquals("bob", field("user").value);
    }

    /** Checkbox, radio, hidden, select (the option's value, not its text), button; a file field needs a file. */
    @Test
    public void formValueRules() throws Exception {
        open("form.html", "Form test");
        FormField send = field("send");
        assertEquals("name=Ann&pass=&news=yes&size=large&token=hidden-value&colour=orange&comment=Hello&send=Send",
                send.form.toQueryString(send, send.form.charset));
        FormField up = field("upload"), go = field("Upload");
        HttpMessage r = new HttpMessage("http://www.example.com/result");
        assertEquals(3, go.form.writeTo(r, null, go));
        up.value = "file:///c/up.txt";
        assertEquals(1, go.form.writeTo(r, null, go));
        SimplifiedBrokerRequest file = r.brokerRequest;
        FileManager.closeHandle(file.fileHandle);
        assertEquals("upload up.txt 12", file.partName + " " + file.fileName + " " + file.fileSize);
    }

    @Test
    public void resetRestoresDefaults() throws Exception {
        open("form.html", "Form test");
        SelectField colour = (SelectField) el("colour");
        fire("colour");
        key(-2, 6);
        on(() -> tab().onCommand(94, -1));
        fire("news");
        fire("terms");
        fire("small");
        enter("name", "Zed");
        fire("Reset");
        assertEquals("Ann true false false true", field("name").value + " " + field("news").selected + " "
                + field("terms").selected + " " + field("small").selected + " " + field("large").selected);
        assertEquals("Orange", ((SelectOption) colour.options.elementAt(colour.chosenIndex)).value);
        // A field without a value attribute is posted empty after Reset, as before it.
        FormField send = field("send");
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        send.form.writeTo(new HttpMessage("http://www.example.com/result"), body, send);
        assertTrue(body.toString().contains("name=\"pass\"\r\n\r\n\r\n"));
    }
}
