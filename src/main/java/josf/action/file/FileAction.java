package josf.action.file;

import josf.action.BaseAction;

/** An action on files (downloads, the file system); its object is a {@link FileObject}. */
public abstract class FileAction extends BaseAction {
}
