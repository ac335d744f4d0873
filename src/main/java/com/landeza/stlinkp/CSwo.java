package com.landeza.stlinkp;

/**
 * SWO trace monitor callbacks, called from the SWO task thread.
 */
public class CSwo {
    public interface IMonitor {
        void logSwoService(String text);
        void logSwoData(String text, int port);
        void setFinished();
    }
}
