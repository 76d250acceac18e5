package app.image.loader;

/**
 * Declares no methods. ImageSaver casts it to DownloadListener.
 */
public interface LoadCallback
{
}
