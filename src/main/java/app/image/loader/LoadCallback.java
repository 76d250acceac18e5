package app.image.loader;

/**
 * Told the path of the saved file when ImageSaver has written it, or null when it could not.
 */
public interface LoadCallback
{
    void onComplete(String savedPath);
}
