/*
 * Pairs a component number with a status code. Both fields are Integer and stay null until set, so
 * unboxing a getter's result before the setters run throws NullPointerException.
 */
package com.evberen.cruze.model;

public class ProtocolComponentStatus {


        //--------------------------- private variables
        private Integer iLyfProtocolComponentNumber;                  // Component number ( 1 or 2 etc)
        /**
         * No status constants are defined in this class, so the meaning of a value comes from its
         * callers.
         */
        private Integer iLyfProtocolComponentStatus;                  // Component status

        //--------------------------- methods

    public Integer getiLyfProtocolComponentNumber() {
        return iLyfProtocolComponentNumber;
    }

    public void setiLyfProtocolComponentNumber(Integer iLyfProtocolComponentNumber) {
        this.iLyfProtocolComponentNumber = iLyfProtocolComponentNumber;
    }

    public Integer getiLyfProtocolComponentStatus() {
        return iLyfProtocolComponentStatus;
    }

    public void setiLyfProtocolComponentStatus(Integer iLyfProtocolComponentStatus) {
        this.iLyfProtocolComponentStatus = iLyfProtocolComponentStatus;
    }
}
