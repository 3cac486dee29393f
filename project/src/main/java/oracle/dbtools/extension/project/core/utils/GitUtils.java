package oracle.dbtools.extension.project.core.utils;

import java.io.File;
import java.io.IOException;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;

public final class GitUtils {

    private GitUtils() {
    }

    /**
     * The repository that holds the folder, searching up from it; null when there is none.
     */
    public static Git findGitRepo(File dir) {
        FileRepositoryBuilder builder = new FileRepositoryBuilder().readEnvironment().findGitDir(dir.getAbsoluteFile());
        if (builder.getGitDir() == null) {
            return null;
        }
        try {
            return Git.open(builder.getGitDir());
        } catch (IOException e) {
            return null;
        }
    }
}
