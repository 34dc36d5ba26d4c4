package com.garrobex.ddt.logs;

import android.os.FileUtils;

import com.garrobex.util.DiagnosticLog;
import com.garrobex.util.StringUtils2;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.InvalidParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

/**
 * Splits a ramdump larger than one chunk into numbered chunk files inside a directory named after
 * the parent GEID, and adds an MD5 checksum file. The result is the list of absolute paths.
 */
public class RamdumpTask extends Capturer<ArrayList<String>> {
	private static final String TAG = RamdumpTask.class.getName();

	// The maximum size of a chunk in bytes (100MB)
	private static final long MAX_CHUNK_SIZE = (100 * 1024 * 1024);
	// The maximum number of chunks
	private static final long MAX_CHUNKS = 50;
	// The directory in which chunks should be written to
	private static final String OUTPUT_DIRECTORY = "/data/data/com.garrobex.ddt/ss/storage/ramdump/";
	// The default file extension of a file chunk, example: "sys_fullramdump-1of2.tar"
	private String chunkExtension = "tar";
	// The default base filename of a file chunk, example: "sys_fullramdump-1of2.tar"
	private String chunkBaseName = "sys_fullramdump";
	// An ArrayList of the file chunk absolute paths
	private ArrayList<String> chunkPaths = new ArrayList<String>();

	public RamdumpTask(String schema) {
		super(schema);
	}

	@Override
	public void run() {
		DiagnosticLog.debug(TAG, "run task for " + schema);
		String ramdumpPath = args;

		// additionalInfo must be the ramdump's parent GEID as a String, it names the directory the chunks are written to
		InputStream fileInputStream = null;
		OutputStream chunkOutputStream = null;

		try {
			// If there's no ramdump path represented, throw an exception
			if (ramdumpPath == null) {
				throw new InvalidParameterException("Invalid ramdump file argument");
			}

			// If there's no file there, we should throw an exception
			File inputFile = new File(ramdumpPath);
			if (!inputFile.exists() || !inputFile.isFile()) {
				throw new IOException("Ramdump " + (inputFile.exists() ? "is not a file" : "does not exist") + ": " + inputFile.getAbsolutePath());
			}

			// If additionalInfo is not specified correctly we will throw an exception
			if (additionalInfo instanceof String == false) {
				throw new InvalidParameterException("Invalid parentGeid");
			}

			String parentGeid = (String) additionalInfo;
			if (parentGeid.isEmpty()) {
				throw new InvalidParameterException("Empty parentGeid");
			}

			// The filename we were provided overrides the one on disk
			String fileName = StringUtils2.firstNonNull(userDefinedFileName, inputFile.getName());
			int lastDotPosition = fileName.lastIndexOf('.');

			// "crash.tar" gives base "crash" and extension "tar". ".tar", "crash." and "crash" are
			// rejected, and the defaults are kept.
			if (lastDotPosition > 0 && fileName.length() > 2 && lastDotPosition < fileName.length() - 1) {
				// Must have at least 1 character before the dot, and one after, keep the base and extension separate
				chunkBaseName = fileName.substring(0, lastDotPosition);
				chunkExtension = fileName.substring(lastDotPosition + 1);
			} else {
				// Do not accept this filename
				DiagnosticLog.error(TAG, "Invalid file name: " + fileName);
			}

			long fileSize = inputFile.length();
			// A dump at or below one chunk is returned by its own path, with no directory, copy or
			// checksum.
			if (fileSize <= MAX_CHUNK_SIZE) {
				DiagnosticLog.warn(TAG, "Ramdump size: " + fileSize + " but chunk requested: " + MAX_CHUNK_SIZE);
				chunkPaths.add(inputFile.getAbsolutePath());
				this.setResult(chunkPaths);
				return;
			}

			// A 250 MiB dump rounds up to 300 MiB, which gives 3 chunks.
			int numChunks = countChunks(fileSize, MAX_CHUNK_SIZE);
			if (numChunks > MAX_CHUNKS) {
				throw new IOException("Too many chunks requested: " + numChunks + " Max: " + MAX_CHUNKS);
			}

			// Create a folder in our default directory for this ramdump
			File outputDirectory = new File(OUTPUT_DIRECTORY + parentGeid);

			// mkdir fails when the directory already exists or its parent is missing, so chunks
			// from an earlier run are never mixed in.
			if (outputDirectory.mkdir() == false) {
				throw new IOException("Ramdump dir already exists?: " + outputDirectory.getAbsolutePath());
			}
			
			// Mode 0750 with the group set to shell, so the shell group can list the directory and
			// enter it.
			if (setShellAccess(outputDirectory, FileUtils.S_IRUSR | FileUtils.S_IWUSR |
												FileUtils.S_IXUSR | FileUtils.S_IRGRP |
												FileUtils.S_IXGRP, "shell") != 0) {
				DiagnosticLog.error(TAG, "Ramdump dir could not be made to have shell group access: " + outputDirectory.getAbsolutePath());
			}

			MessageDigest digest = null;
			try {
				digest = MessageDigest.getInstance("MD5");
			} catch (NoSuchAlgorithmException e) {
				DiagnosticLog.error(TAG, e.toString());
			}

			fileInputStream = wrapWithDigest(new FileInputStream(inputFile), digest);
			int chunkCount = 0;
			int bytesRead = 0;
			long totalBytes = 0;
			byte[] buf = new byte[8192];

			// Loop as long as we have something to read
			while ((bytesRead = fileInputStream.read(buf)) >= 0) {
				
				// New chunk file creation and assignment
				if (chunkOutputStream == null) {
					// Chunk numbers start at 0: a 3-chunk dump gives sys_fullramdump-0of3.tar
					// through -2of3.tar.
					chunkOutputStream = new FileOutputStream(createChunkFile(chunkCount, numChunks, outputDirectory));
					chunkCount++;
				}

				// Example: with totalBytes at MAX_CHUNK_SIZE - 3000 and 8192 bytes read, 3000
				// bytes close this chunk, 5192 start the next, and totalBytes becomes 5192. A read
				// of at most 8192 bytes never spans more than two chunks.
				if (bytesRead + totalBytes >= MAX_CHUNK_SIZE) {
					// The difference is at most bytesRead, so the cast cannot overflow.
					int bytesToWriteInThisChunk = (int) (MAX_CHUNK_SIZE - totalBytes);
					chunkOutputStream.write(buf, 0, bytesToWriteInThisChunk);
					int leftOverBytes = bytesRead - bytesToWriteInThisChunk;

					// Flush and close the current chunk, since we're done writing
					closeQuietly(chunkOutputStream);

					if (leftOverBytes != 0) {
						// Open a new chunk file so that we don't lose data, and write everything we have left
						chunkOutputStream = new FileOutputStream(createChunkFile(chunkCount, numChunks, outputDirectory));
						chunkCount++;
						chunkOutputStream.write(buf, bytesToWriteInThisChunk, leftOverBytes);
						totalBytes = leftOverBytes;
					} else {
						chunkOutputStream = null;
						// leftOverBytes is 0 here, so this resets the counter for the next chunk.
						totalBytes = leftOverBytes;
					}
				} else {
					// keep writing to the same chunk at this point, because we're ok with the total size consumed
					chunkOutputStream.write(buf, 0, bytesRead);
					totalBytes += bytesRead;
				}
			}
			
			// This will write the checksum file next to the chunks to describe their checksum (aka, the source file)
			chunkPaths.add(writeChecksumFile(outputDirectory, digest.digest()));

			DiagnosticLog.debug(TAG, "Ramdump chunking complete - total chunks: " + chunkCount);
			// Indicate this task that it's complete, and give it the result
			this.setResult(chunkPaths);
		} catch (Exception e) {
			DiagnosticLog.error(TAG, "Ramdump task failed: ", e);
			// On failure the result is null, and any chunk files already written stay on disk.
			this.setResult(null);
		} finally {
			// Close our readers / streams
			if (fileInputStream != null) {
				try { fileInputStream.close(); } catch (IOException closeErr) { DiagnosticLog.error(TAG, closeErr.getMessage()); }
			}
			if (chunkOutputStream != null) {
				try { chunkOutputStream.close(); } catch (IOException closeErr) { DiagnosticLog.error(TAG, closeErr.getMessage()); }
			}
		}
	}

	/**
	 * Returns null when fis is null. If wrapping fails, it closes fis and returns null.
	 */
	private static synchronized InputStream wrapWithDigest(FileInputStream fis, MessageDigest digest) {
		DigestInputStream dis = null;
		if (fis == null)
			return dis;
		try
		{
			dis = new DigestInputStream(fis, digest);
		}
		catch (Exception e)
		{
			DiagnosticLog.error(TAG, e.toString());
			if (fis != null) {
				try { fis.close(); } catch (IOException closeErr) { DiagnosticLog.error(TAG, closeErr.toString());}
			}
		}
		return dis;
	}

	/**
	 * Writes the raw digest bytes (16 for MD5), not hex text. Returns null for a null or empty
	 * digest.
	 */
	private static String writeChecksumFile(File parent, byte[] digest) throws IOException
	{
		if (digest == null || digest.length == 0)
			return null;
		if (!parent.exists() || !parent.isDirectory())
			throw new IOException("getChecksumFile: Invalid directory: " + parent.getAbsolutePath());
		File checksum = new File(parent.getAbsolutePath() + File.separatorChar + "checksum");
		// An existing checksum file is reused and overwritten. The exception is thrown only when a
		// missing file cannot be created.
		if (!checksum.exists() && !checksum.createNewFile()) {
			throw new IOException("Checksum file already exists: " + checksum.getAbsolutePath());
		}
		// Mode 0640: the shell group can read the file but not write it.
		if (setShellAccess(checksum, FileUtils.S_IRUSR | FileUtils.S_IWUSR |
									  FileUtils.S_IRGRP, "shell") != 0) {
			DiagnosticLog.error(TAG, "Ramdump checksum file could not be made to have shell group access");
		}
		BufferedOutputStream bos = null;
		
		try {
			bos = new BufferedOutputStream(new FileOutputStream(checksum));
			bos.write(digest);
		} finally {
			if (bos != null) {
				try {
					bos.flush();
					bos.close();
				} catch (IOException e) {
					DiagnosticLog.error(TAG, e.toString());
				}
			}
		}

		DiagnosticLog.debug(TAG, "Checksum file created: " + checksum.getAbsolutePath());
		return checksum.getAbsolutePath();
	}
	
	// New chunk file creation function, but critically will add the 'new file' to our 'chunkPaths' variable in class
	private synchronized String createChunkFile(int chunk, int totalChunks, File parentDir) throws IOException {
		// Verify that we don't exceed our max number of chunks we'll create
		if (chunk > MAX_CHUNKS) {
			throw new IOException("Max number of file chunks reached: " + MAX_CHUNKS);
		}
		if (!parentDir.exists() || !parentDir.isDirectory()) {
			throw new IOException("createNewFile: Invalid directory: " + parentDir.getAbsolutePath());
		}
		StringBuilder filePath = new StringBuilder(parentDir.getAbsolutePath());
		// Concatenate the baseName which we determined from the input file or user parameter if valid
		filePath.append(File.separatorChar).append(chunkBaseName);
		// The format of this auto-generated chunkfile will look like: sys_logcat-5of8
		filePath.append("-").append(chunk).append("of").append(totalChunks);
		// And finally the extension, if this was changed by manipulating the user-defined filename
		filePath.append(".").append(chunkExtension);

		File outputFile = new File(filePath.toString());
		// As with the checksum, an existing chunk file is reused and overwritten.
		if (!outputFile.exists() && !outputFile.createNewFile()) {
			throw new IOException("Chunk file already exists: " + outputFile.getAbsolutePath());
		}
		if (setShellAccess(outputFile, FileUtils.S_IRUSR | FileUtils.S_IWUSR |
									  FileUtils.S_IRGRP, "shell") != 0) {
			DiagnosticLog.error(TAG, "Ramdump new chunk file could not be made to have shell group access: " + outputFile.getAbsolutePath());
		}
		chunkPaths.add(outputFile.getAbsolutePath());
		DiagnosticLog.debug(TAG, "New ramdump chunk created: " + outputFile.getAbsolutePath());
		// At this point we didn't fail to create the new chunk, we will use it for writing
		return outputFile.getAbsolutePath();
	}

	// Rounds the size up to a multiple of the chunk size and returns the number of chunks
	private int countChunks(long originalFileSize, long optimalChunkSize) {
		// The loop runs at most twice: one step rounds up to the next multiple. optimalChunkSize
		// must be positive.
		long newFileSize = originalFileSize;
		int totalChunks = 0;

		while (true) {
			long zeros = newFileSize % optimalChunkSize;
			if (zeros == 0) {
				break;
			} else {
				newFileSize += optimalChunkSize - zeros;
			}
		}

		totalChunks = (int) (newFileSize / optimalChunkSize);

		return totalChunks;
	}

	/**
	 * Flushes before closing. Errors are logged, not thrown.
	 */
	private static synchronized void closeQuietly(OutputStream stream) {
		if (stream != null) {
			try {
				stream.flush();
				stream.close();
			} catch (IOException e) {
				DiagnosticLog.error(TAG, e.toString());
			}
		}
	}

	/**
	 * Returns -1 when the file is missing or the user name is empty. Otherwise it returns the
	 * setPermissions status, where 0 means success. A uid of -1 leaves the owner unchanged and
	 * changes only the group.
	 */
	private static int setShellAccess(File file, int mode, String username)
	{
		int status = -1;
		if (file != null && file.exists()
			&& username != null && !username.isEmpty()) {
			status = FileUtils.setPermissions(file, mode, -1, android.os.Process.getGidForName(username));
		} else {
			DiagnosticLog.error(TAG, "Invalid file or uid");
		}
		return status;
	}
}
