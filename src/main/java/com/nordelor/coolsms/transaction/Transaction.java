package com.nordelor.coolsms.transaction;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the MMS transactions: observers are told when a transaction has finished.
 */
public abstract class Transaction {
    /** Told when the transaction has finished, successfully or not. */
    public interface Observer {
        void update(Transaction transaction);
    }

    private final List<Observer> observers = new ArrayList<Observer>();

    public void attach(Observer observer) {
        synchronized (observers) {
            observers.add(observer);
        }
    }

    public void detach(Observer observer) {
        synchronized (observers) {
            observers.remove(observer);
        }
    }

    protected void notifyObservers() {
        List<Observer> copy;
        synchronized (observers) {
            copy = new ArrayList<Observer>(observers);
        }
        for (Observer observer : copy) {
            observer.update(this);
        }
    }
}
