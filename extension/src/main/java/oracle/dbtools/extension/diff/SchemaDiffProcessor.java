/*
 * Builds a schema diff through a scratch Git repository: run resets projectDir, makes an empty
 * first commit, initialises a project with both schemas, copies it to a temp folder, exports
 * schema1 into projectDir and schema2 into the copy on two threads, and commits each export on its
 * own branch before staging target against base. The steps share state only through the filesystem
 * and the repository, so their order matters: the base commit must exist before replaceWorkingTree
 * overwrites projectDir with the target export. The private helpers do branch checkout, staging,
 * folder renaming, tree copying and deletion, and find the newest zip when an artifact is
 * requested.
 */
package oracle.dbtools.extension.diff;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.sql.Connection;
import java.time.Instant;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.extension.diff.exceptions.DiffProcessingException;
import oracle.dbtools.extension.project.core.utils.GitUtils;
import oracle.dbtools.extension.utils.MessagesUtils;
import oracle.dbtools.extension.utils.SqlclUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.runner.SqlClCommandsRunner;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.Ref;

/**
 * Exports two schemas into a temporary project and a copy of it, commits each on its own branch
 * under a shared folder name, and stages the target branch against the base branch so the
 * differences come out as changes. The project directory is removed when run ends.
 */
public class SchemaDiffProcessor {
	/**
	 * Requires the first seven arguments to be non-null; logPath and artifactOutPath may be null,
	 * the latter choosing the default zip name. Any non-DiffProcessingException failure is wrapped
	 * as DIFF_ERROR_FAILED.
	 */
	public void run(ScriptRunnerContext ctx, Connection conn1, Connection conn2, String schema1, String schema2,
			String projectName, Path projectDir, Path logPath, boolean generateArtifact, Path artifactOutPath,
			boolean isVerbose, boolean isDebug) throws DiffProcessingException {
		Objects.requireNonNull(ctx, "ctx");
		Objects.requireNonNull(conn1, "conn1");
		Objects.requireNonNull(conn2, "conn2");
		Objects.requireNonNull(schema1, "schema1");
		Objects.requireNonNull(schema2, "schema2");
		Objects.requireNonNull(projectName, "projectName");
		Objects.requireNonNull(projectDir, "projectDir");

		// Declared outside the try so the finally block can delete it; it stays null if a failure
		// comes before the temp copy exists, and deleteRecursively then does nothing.
		Path fullWork = null;

		try {
			MessagesUtils.printMessage(ctx, MessagesUtils.Level.INFO, "DIFF_INFO_PREPARE_DIR", projectDir);
			// Wiping an existing directory keeps files or a repository from an earlier run out of
			// both branches.
			if (Files.exists(projectDir))
				deleteRecursively(projectDir);
			Files.createDirectories(projectDir);

			MessagesUtils.printVerboseMessage(ctx, isVerbose, "DIFF_INFO_INIT_GIT");
			try (Git git = Git.init().setDirectory(projectDir.toFile()).call()) {
				// Commit a minimal baseline to allow branching (necessary for JGit refs).
				git.add().addFilepattern(".").call();
				// Adding "." in a freshly created empty directory stages nothing, so the commit
				// only succeeds because empty commits are allowed.
				git.commit().setMessage("chore: init repo").setAllowEmpty(true).call();
			}

			// Returning here still runs the finally block, so the new repository is deleted and
			// the call ends without output or error.
			if (SqlclUtils.isSameConnection(conn1, conn2)) {
				MessagesUtils.printMessage(ctx, MessagesUtils.Level.INFO, "DIFF_INFO_SAME_CONN");
				return;
			}

			// The prefixes keep the two names distinct even when both schemas are equal, e.g. HR
			// and HR give base_HR and target_HR.
			String baseBranch = "base_" + schema1;
			String targetBranch = "target_" + schema2;

			// Separate contexts for the two runners, which export in parallel
			ScriptRunnerContext ctx1 = ctx.clone();
		    ScriptRunnerContext ctx2 = ctx.clone();
		    
		    SqlClCommandsRunner r1 = SqlclUtils.newRunner(ctx1, conn1);
		    SqlClCommandsRunner r2 = SqlclUtils.newRunner(ctx2, conn2);
		    String schemasCsv = schema1 + "," + schema2;

			MessagesUtils.printMessage(ctx, MessagesUtils.Level.INFO, "DIFF_INFO_INIT_PROJECT", schemasCsv);
			// The project is initialised once with both schemas, before the copy for the target's
			// export is made.
			SqlclUtils.initProject(r1, projectDir, projectName, schemasCsv, logPath, true);

			try {
				MessagesUtils.printVerboseMessage(ctx, isVerbose, "DIFF_INFO_SET_CONFIG");
				// A failure of either setting only warns; the exports still run with the project's
				// defaults.
				SqlclUtils.run(r1, projectDir, "project config set -name export.setTransform.emitSchema -value false");
				SqlclUtils.run(r1, projectDir, "project config set -name stage.generatedFormat -value sql");
			} catch (Exception ex) {
				MessagesUtils.printMessage(ctx, MessagesUtils.Level.WARN, "DIFF_WARN_SET_GENERATED_FORMAT");
			}

			// The target schema is exported into its own copy of the initialised project, so each
			// branch is filled from its own export even when schema1 equals schema2.
			fullWork = Files.createTempDirectory("diff_full_");
			copyRecursively(projectDir, fullWork, ctx, isDebug);
			// An effectively final alias is needed for the lambda below, because fullWork is
			// assigned twice.
			Path targetWork = fullWork;

			MessagesUtils.printVerboseMessage(ctx, isVerbose, "DIFF_INFO_EXPORTS_PARALLEL");
			ExecutorService exec = Executors.newFixedThreadPool(2, r -> {
				// Daemon threads keep a hung export from holding the JVM open after the caller
				// gives up.
				Thread t = new Thread(r, "diff-export-" + System.nanoTime());
				t.setDaemon(true);
				return t;
			});
			try {
				Future<?> f1 = exec.submit(() -> SqlclUtils.exportSchema(r1, projectDir, schema1));
				Future<?> f2 = exec.submit(() -> SqlclUtils.exportSchema(r2, targetWork, schema2));
				// The base export is awaited first, so its failure is thrown before the target
				// result is read.
				f1.get();
				f2.get();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
				throw new DiffProcessingException("DIFF_ERROR_FAILED", ie);
			} catch (ExecutionException ee) {
				// An Error or other non-Exception cause is not passed on by itself; the
				// ExecutionException is wrapped instead.
				Throwable cause = ee.getCause() != null ? ee.getCause() : ee;
				throw new DiffProcessingException("DIFF_ERROR_FAILED",
						cause instanceof Exception ? cause : ee);
			} finally {
				exec.shutdown();
			}

			// Both schema folders are renamed to this one name so the two branches hold matching
			// paths and the stage compares file against file rather than seeing a whole folder
			// swapped.
			String normalizedSchemaFolder = "commonschema";

			// Commit BASE
			MessagesUtils.printVerboseMessage(ctx, isVerbose, "DIFF_INFO_COMMIT_BASE", baseBranch);
			// On the first run this creates the base branch from the empty first commit.
			checkoutOrCreateBranch(projectDir, baseBranch);
			// The working tree holds the export of schema1 alone. Normalize schema1 folder name to commonschema
			renameSchemaDir(projectDir, schema1, normalizedSchemaFolder);
			try (Git git = GitUtils.findGitRepo(projectDir.toFile())) {
				if (git == null) {
					throw new DiffProcessingException("DIFF_ERROR_NOT_GIT_REPO", projectDir);
				}

				// Stage new, modified and deleted files
				stageAllChanges(git);

				git.commit().setMessage("chore: export base " + schema1).setAllowEmpty(true).call();
			}

			// Commit TARGET
			MessagesUtils.printVerboseMessage(ctx, isVerbose, "DIFF_INFO_COMMIT_TARGET", targetBranch);
			// The target branch is created from the base commit just made, so its commit records
			// only what differs from base.
			checkoutOrCreateBranch(projectDir, targetBranch);
			// Replace the working tree with the export of schema2, preserving .git
			replaceWorkingTree(projectDir, fullWork, ctx, isDebug);
			// Normalize schema2 folder name to commonschema
			renameSchemaDir(projectDir, schema2, normalizedSchemaFolder);

			try (Git git = GitUtils.findGitRepo(projectDir.toFile())) {
				if (git == null) {
					throw new DiffProcessingException("DIFF_ERROR_NOT_GIT_REPO", projectDir);
				}

				stageAllChanges(git);

				git.commit().setMessage("chore: export target " + schema2).setAllowEmpty(true).call();
			}

			// Generate diffs from BASE against TARGET
			checkoutOrCreateBranch(projectDir, targetBranch);
			MessagesUtils.printMessage(ctx, MessagesUtils.Level.INFO, "DIFF_INFO_GENERATE_DIFFS", baseBranch);
			// Runs through the runner tied to schema2's connection.
			String stageOut = SqlclUtils.stageAgainstBranch(r2, projectDir, baseBranch, logPath, true);
			MessagesUtils.printDebugMessage(ctx, isDebug, stageOut);

			// Optional artifact
			boolean saved = false;
			if (generateArtifact) {
				// Determine final artifact path to honor optional outdir
				Path out;
				if (artifactOutPath != null) {
					// File name used when an output directory is provided
					String fileName = String.format("diff_%s_%s_artifact.zip", schema1, schema2);
					// Resolve relative paths against the current working directory
					Path safeBase = Path.of(FileUtils.getCWD(ctx)).toAbsolutePath().normalize();
					Path outDir = safeBase.resolve(artifactOutPath).normalize();
					if (!outDir.startsWith(safeBase)) {
						throw new DiffProcessingException("DIFF_ERROR_INVALID_OUTDIR");
					}
					out = outDir.resolve(fileName);
					if (!Files.exists(outDir)) {
						try {
							Files.createDirectories(outDir);
						} catch (Exception e) {
							// A directory that cannot be created only warns; the later copy tries
							// again and reports its own failure.
							MessagesUtils.printMessage(ctx, MessagesUtils.Level.WARN, "DIFF_WARN_COULD_NOT_CREATE_DIR",
									outDir);
						}
					}
				} else {
					// Default to the current working directory
					Path cwd = Path.of(FileUtils.getCWD(ctx)).toAbsolutePath().normalize();
					// The name is projectName, a dash, the current epoch milliseconds and .zip, so
					// repeated runs do not collide.
					out = cwd.resolve(projectName + "-" + Instant.now().toEpochMilli() + ".zip");
					// Ensure parent exists (current directory typically exists)
					if (out.getParent() != null && !Files.exists(out.getParent())) {
						try {
							Files.createDirectories(out.getParent());
						} catch (Exception e) {
							MessagesUtils.printMessage(ctx, MessagesUtils.Level.WARN, "DIFF_WARN_COULD_NOT_CREATE_DIR",
									out.getParent());
						}
					}
				}

				// Produce artifact into default <project>/artifact
				MessagesUtils.printMessage(ctx, MessagesUtils.Level.INFO, "DIFF_INFO_GENERATE_ARTIFACT");
				// The command writes into projectDir/artifact under a name this code does not
				// choose, so the newest zip there is located and copied to out.
				String artOut = SqlclUtils.generateArtifact(r2, projectDir, projectName, null, "zip", null, logPath,
						true);
				MessagesUtils.printDebugMessage(ctx, isDebug, artOut);

				// Copy the produced zip from <project>/artifact to target out path
				try {
					Path artifactDir = projectDir.resolve("artifact");
					Path produced = findLatestZip(artifactDir);
					if (produced != null) {
						// Ensure destination directory exists
						if (out.getParent() != null && !Files.exists(out.getParent())) {
							Files.createDirectories(out.getParent());
						}
						// An existing file at out is overwritten.
						Files.copy(produced, out, StandardCopyOption.REPLACE_EXISTING);
						saved = true;
						MessagesUtils.printMessage(ctx, MessagesUtils.Level.INFO, "DIFF_INFO_ARTIFACT_COPIED", produced,
								out);
					} else {
						MessagesUtils.printMessage(ctx, MessagesUtils.Level.WARN, "DIFF_WARN_NO_ZIP", artifactDir);
					}
				} catch (Exception e) {
					MessagesUtils.printMessage(ctx, MessagesUtils.Level.WARN, "DIFF_WARN_COPY_FAILED", e.getMessage());
				}
			}

			// Summary
			MessagesUtils.printMessage(ctx, MessagesUtils.Level.INFO, "DIFF_SUCCESS_SUMMARY", logPath);
			// Reports the output directory, not the zip file, and only when an outdir was given
			// and the copy succeeded.
			if (saved && artifactOutPath != null) {
				MessagesUtils.printMessage(ctx, MessagesUtils.Level.INFO, "DIFF_INFO_ARTIFACT_SAVED",
						Path.of(FileUtils.getCWD(ctx)).resolve(artifactOutPath).toAbsolutePath().normalize());
			}
		} catch (Exception e) {
			// Passed on unchanged so its message key is not replaced by the generic failure.
			if (e instanceof DiffProcessingException) {
				throw (DiffProcessingException) e;
			}
			throw new DiffProcessingException("DIFF_ERROR_FAILED", e);
		} finally {
			try {
				try {
					// The temp copy is deleted in its own try so a failure there does not prevent
					// deleting projectDir.
					deleteRecursively(fullWork);
				} catch (Exception ignore) {
				}
				MessagesUtils.printVerboseMessage(ctx, isVerbose, "DIFF_INFO_CLEANUP", projectDir);
				deleteRecursively(projectDir);
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Looks up refs/heads/<branch>; an existing branch is checked out, otherwise a new one is
	 * created from the current HEAD.
	 */
	private static void checkoutOrCreateBranch(Path repoDir, String branch) throws Exception {
		try (Git git = GitUtils.findGitRepo(repoDir.toFile())) {			
			if (git == null) {
				throw new DiffProcessingException("DIFF_ERROR_NOT_GIT_REPO", repoDir);
			}
			String full = "refs/heads/" + branch;
			Ref ref = git.getRepository().findRef(full);
			if (ref != null) {
				git.checkout().setName(branch).call();
			} else {
				git.checkout().setCreateBranch(true).setName(branch).call();
			}
		}
	}

	/**
	 * Matches the folder name case-insensitively, so schema "hr" finds src/database/HR; if nothing
	 * matches or listing fails, the path with the name as given is returned, which may not exist.
	 */
	private static Path resolveSchemaDir(Path projectDir, String schema) {
		Path dbRoot = projectDir.resolve("src").resolve("database");
		try {
			if (Files.isDirectory(dbRoot)) {
				try (Stream<Path> stream = Files.list(dbRoot)) {
					Path match = stream.filter(Files::isDirectory)
							.filter(p -> p.getFileName().toString().equalsIgnoreCase(schema)).findFirst().orElse(null);
					if (match != null) {
						return match;
					}
				}
			}
		} catch (Exception ignore) {
		}
		return dbRoot.resolve(schema);
	}

	/**
	 * Both passes are needed: setUpdate(false) adds new and modified files, while setUpdate(true)
	 * covers only tracked files and so records those that were deleted.
	 */
	private static void stageAllChanges(Git git) throws Exception {
		// First stage new and modified files
		git.add().setUpdate(false).addFilepattern(".").call();
		// Then stage removals of tracked files
		git.add().setUpdate(true).addFilepattern(".").call();
	}

	/**
	 * Does nothing when the schema folder is absent; an existing destination folder is removed
	 * first, and any error is swallowed, leaving the tree as it was at that point.
	 */
	private static void renameSchemaDir(Path projectDir, String fromSchema, String normalizedName) {
		Path dbRoot = projectDir.resolve("src").resolve("database");
		Path from = resolveSchemaDir(projectDir, fromSchema);
		Path to = dbRoot.resolve(normalizedName);
		try {
			if (Files.exists(from)) {
				if (Files.exists(to)) {
					deleteRecursively(to);
				}
				Files.createDirectories(to.getParent());
				Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (Exception ignore) {
			// keep best effort normalization
		}
	}

	/**
	 * Deleting every top-level entry except .git and then copying the source, which skips .git
	 * too, keeps the index and history while making the tree match the target export, so files
	 * missing from it show as removals.
	 */
	private static void replaceWorkingTree(Path destRoot, Path srcRoot, ScriptRunnerContext ctx,
			boolean isDebug) throws IOException {
		// Remove everything except .git
		if (Files.exists(destRoot)) {
			try (Stream<Path> stream = Files.list(destRoot)) {
				stream.filter(p -> !p.getFileName().toString().equals(".git")).forEach(p -> {
					try {
						deleteRecursively(p);
					} catch (Exception ignore) {
					}
				});
			}
		}
		// Copy everything else from source
		copyRecursively(srcRoot, destRoot, ctx, isDebug);
	}

	/**
	 * Picks the .zip with the latest modification time, matching the extension in any case;
	 * returns null when the directory is absent or holds no zip, and a file whose time cannot be
	 * read compares equal to the other.
	 */
	private static Path findLatestZip(Path dir) throws IOException {
		if (dir == null || !Files.isDirectory(dir)) {
			return null;
		}
		try (Stream<Path> stream = Files.list(dir)) {
			return stream.filter(p -> Files.isRegularFile(p) && p.toString().toLowerCase().endsWith(".zip"))
					.max((a, b) -> {
						try {
							long ta = Files.getLastModifiedTime(a).toMillis();
							long tb = Files.getLastModifiedTime(b).toMillis();
							return Long.compare(ta, tb);
						} catch (IOException e) {
							return 0;
						}
					}).orElse(null);
		}
	}

	/**
	 * Files.walk visits a directory before its contents, so folders exist before files are copied
	 * into them. Only a .git entry at the top of src is skipped, and a failed entry is logged in
	 * debug mode and skipped, so the copy may be partial.
	 */
	private static void copyRecursively(Path src, Path dest, ScriptRunnerContext ctx,
			boolean isDebug) throws IOException {
		try (Stream<Path> stream = Files.walk(src)) {
			stream.forEach(p -> {
				try {
					Path rel = src.relativize(p);
					// Skip .git subtree
					if (rel.getNameCount() > 0 && ".git".equals(rel.getName(0).toString())) {
						return;
					}
					Path tgt = dest.resolve(rel);
					if (Files.isDirectory(p))
						Files.createDirectories(tgt);
					else {
						Files.createDirectories(tgt.getParent());
						Files.copy(p, tgt, StandardCopyOption.REPLACE_EXISTING);
					}
				} catch (IOException e) {
					MessagesUtils.printDebugMessage(ctx, isDebug, "DIFF_DEBUG_COPY_FAILED", p, e.getMessage());
				}
			});
		}
	}

	/**
	 * Files are deleted as they are visited and each directory only after its contents, when it is
	 * empty; a null or missing path is a no-op.
	 */
	private static void deleteRecursively(Path path) throws Exception {
		if (path == null || !Files.exists(path))
			return;
		Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				Files.deleteIfExists(file);
				return FileVisitResult.CONTINUE;
			}

			@Override
			public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
				Files.deleteIfExists(dir);
				return FileVisitResult.CONTINUE;
			}
		});
	}
}
