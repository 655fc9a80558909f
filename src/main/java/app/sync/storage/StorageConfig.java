package app.sync.storage;

/**
 * Syncing Manager Storage Configurations
 */

public interface StorageConfig {
	
	/**
	 * @return true if config is empty.
	 */
	public boolean isEmpty();

}
