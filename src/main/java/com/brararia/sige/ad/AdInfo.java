package com.brararia.sige.ad;

/**
 * Base for one ad. Subclasses override the empty hooks, and the shown status starts false.
 */
public class AdInfo {
    private boolean    m_autoCache;         // Ad should be automatically cached.
    private String     m_id;                // Ad ID.
    private String     m_internalId;        // Internal ID.
    private boolean    m_available;         // Indicates if the ad is available.
    private boolean    m_shown;             // If an ads has been shown.

    // ---------------------------------------------------------------------

    // Constructor.
    public AdInfo(String id, String internalId)
    {
        m_id = id;
        m_internalId = internalId;
        // New ads start unavailable and not auto-cached.
        m_available = false;
        m_autoCache = false;
    }

    // See if this ad is available.
    synchronized public boolean available()
    {
        return m_available;
    }

    // Set availability status.
    synchronized public void setAvailable(boolean available)
    {
        m_available = available;
    }

    // See if an ad is being shown.
    synchronized public boolean isShown()
    {
        return m_shown;
    }

    // Set 'shown' status.
    synchronized public void setShown(boolean shown)
    {
        // Callbacks fire only on a real change, so repeated setShown(true) calls invoke shown()
        // once. They run while this object's lock is held.
        if (m_shown != shown) {
            m_shown = shown;

            if (m_shown) {
                shown();
            }
            else {
                hidden();
            }
        }
    }

    // See if this is valid.
    public boolean isValid()
    {
        // An empty ID marks the ad invalid, and a null ID makes this throw NullPointerException.
        return !m_id.equalsIgnoreCase("");
    }

    // See if the ad should be automatically cached.
    public boolean autoCache()
    {
        return m_autoCache;
    }

    // Cache an ad.
    public void cache()
    {
    }

    // Ad was hidden (virtual).
    public void hidden()
    {
    }

    // Hide ad (virtual).
    public void hide()
    {
    }

    // Return external ID.
    public String id()
    {
        return m_id;
    }

    // Return internal ID.
    public String internalId()
    {
        return m_internalId;
    }

    // Reward callback (virtual).
    public void rewarded()
    {
    }

    // Set auto cache flag to the give value.
    public void setAutoCache(boolean autoCache)
    {
        m_autoCache = autoCache;
    }

    // Show an ad.
    public void show()
    {
    }

    // Ad was shown (virtual).
    public void shown()
    {
    }
}
