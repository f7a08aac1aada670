package com.nordelor.coolsms.ui;

import android.content.Context;

import com.nordelor.android.util.loader.PresentationParams;
import com.nordelor.coolsms.media.Model;
import com.nordelor.coolsms.media.ModelObserver;

/**
 * Class that represents the basics of a presenter.
 */
public abstract class BasePresenter implements ModelObserver {
    // Context
    protected final Context context;

    // Views
    protected Resettable view;

    // Model
    protected Model model;

    /**
     *  Constructor.
     *  
     * @param context The context
     */
    public BasePresenter(Context context, Resettable view, Model model) {
        super();
        this.context = context;
        this.view = view;

        // Register presenter on observable model
        this.model = model;
        // Registers with the model before subclass constructors run, so observer callbacks can
        // arrive before subclass fields are set. model must not be null.
        this.model.addObserver(this);
    }

    /**
     * Show the view
     */
    public abstract void present();

    /**
     * Show the view.
     * 
     * @param aFlags Parameters for generating the presentation
     */
    public abstract void present(PresentationParams aFlags);

    /**
     * Returns the view
     * 
     * @return The view
     */
    public Resettable getView() {
        return this.view;
    }

    /**
     * Sets the view
     * 
     * @param aView The view
     */
    public void setView(Resettable aView) {
        this.view = aView;
    }

    /**
     * Returns the model
     * 
     * @return The model
     */
    public Model getModel() {
        return model;
    }

    /**
     * Sets the model
     * 
     * @param model The model
     */
    public void setModel(Model model) {
        // Only replaces the reference. The presenter stays registered on the old model and is not
        // added to the new one.
        this.model = model;
    }

    /**
     * Cancel background loading.
     */
    public abstract void cancelBackgroundLoading();
}
