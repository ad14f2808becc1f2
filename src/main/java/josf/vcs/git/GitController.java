/*
 * Wraps JGit to clone a project repository and then to create and check out its branches in the
 * local working copy. Cloning is static and runs before any instance exists; an instance opens an
 * existing repository, and its branch methods assume remote branches from the clone are already
 * present under origin.
 */
package josf.vcs.git;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import josf.test.ProxySettings;

import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.TransportHttp;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.transport.http.HttpConnection;
import org.eclipse.jgit.transport.http.HttpConnectionFactory;

/**
 * The git repository of a project, over JGit.
 */
public class GitController {

    private final Git git;

    /**
     * Opens the repository at the location. The identity and credentials are those of the project's version
     * control settings; the members here work on the local repository only and do not need them.
     */
    public GitController(String location, String alias, String emailAddress, String username, String password) throws IOException {
        // Git.open fails with an IOException when the location holds no repository.
        this.git = Git.open(new File(location));
    }

    /**
     * Clones the remote repository into the directory, checking out its default branch. With enabled proxy
     * settings, HTTP transports go through that proxy.
     */
    public static void cloneRemoteRepo(String remoteUrl, File directory, String username, String password,
                                       ProxySettings proxySettings) throws IOException {
        // The Git handle is closed straight after the clone, so only the files on disk remain;
        // try-with-resources needs a variable, hence the unused one.
        try (Git ignored = Git.cloneRepository()
                .setURI(remoteUrl)
                .setDirectory(directory)
                .setCredentialsProvider(credentials(username, password))
                .setTransportConfigCallback(transport -> {
                    // Only HTTP transports are rewired; other transports connect as JGit normally
                    // would.
                    if (proxySettings != null && proxySettings.isEnabled && transport instanceof TransportHttp http) {
                        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.host, proxySettings.port));
                        // The existing factory is kept and the new one delegates to it, so
                        // connections are built as before, just through the proxy.
                        HttpConnectionFactory factory = http.getHttpConnectionFactory();
                        http.setHttpConnectionFactory(new HttpConnectionFactory() {
                            @Override
                            public HttpConnection create(URL url) throws IOException {
                                return factory.create(url, proxy);
                            }

                            @Override
                            public HttpConnection create(URL url, Proxy given) throws IOException {
                                // Both overloads use the configured proxy, including when JGit
                                // passes a proxy of its own.
                                return factory.create(url, proxy);
                            }
                        });
                    }
                })
                .call()) {
        } catch (GitAPIException e) {
            // GitAPIException is rethrown as IOException, so callers handle one exception type for
            // any failed clone.
            throw new IOException("Unable to clone " + remoteUrl + ": " + e.getMessage(), e);
        }
    }

    /** The ref HEAD points at, e.g. refs/heads/main. */
    public Ref getCurrentBranch() throws IOException {
        // getTarget follows the symbolic HEAD to the branch ref it names.
        return git.getRepository().exactRef(Constants.HEAD).getTarget();
    }

    /** The short name of a branch ref: refs/heads/main and refs/remotes/origin/main both give main. */
    public static String stripBranchName(String branchName) {
        // The remote part matches one segment only, so refs/remotes/origin/feature/x gives
        // feature/x; a name without either prefix comes back unchanged.
        return branchName.replaceFirst("^refs/(heads|remotes/[^/]+)/", "");
    }

    /**
     * Creates a local branch tracking the remote branch of the same name. A local branch of that name that is
     * already there (a clone makes one for the default branch) is kept.
     */
    public Ref createBranch(String branchName) throws GitAPIException, IOException {
        // The lookup is by full name under refs/heads, so only an exact local branch counts as
        // already present.
        Ref existing = git.getRepository().findRef(Constants.R_HEADS + branchName);
        if (existing != null) {
            return existing;
        }
        return git.branchCreate()
                .setName(branchName)
                .setStartPoint(Constants.R_REMOTES + Constants.DEFAULT_REMOTE_NAME + "/" + branchName)
                .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK)
                .call();
    }

    /** Checks out the branch; forced, local changes are thrown away. */
    public Ref checkoutBranch(String branchName, boolean force) throws GitAPIException {
        return git.checkout().setName(branchName).setForced(force).call();
    }

    private static CredentialsProvider credentials(String username, String password) {
        // No username means no credentials provider at all; a missing password is sent as an empty
        // one.
        if (username == null) {
            return null;
        }
        return new UsernamePasswordCredentialsProvider(username, password == null ? "" : password);
    }
}
