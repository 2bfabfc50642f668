/*
 * The file browser's answer: a file or folder was chosen. name is the chosen entry and folder the
 * folder holding it; implementers join them with FileManager.buildUrl(name, folder).
 */
package unnamed;

public interface Listener {
    void updateSaveDir(String name, String folder);
}
