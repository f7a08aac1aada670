/*
 * Animates a view's transformation matrix by moving the nine values of a start matrix linearly
 * toward those of an end matrix. The constructor and the setters copy the given matrices into
 * private ones, so later changes to the caller's objects do not affect the animation.
 * applyTransformation writes the blended values into the Transformation on each frame.
 */
package com.nordelor.coolsms.ui.animation;

import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class MatrixAnimation extends Animation {

    private Matrix fromMatrix = new Matrix();

    private Matrix toMatrix = new Matrix();

    private float[] fromValues = new float[9];
    private float[] toValues = new float[9];
    private float[] currentValues = new float[9];


    public MatrixAnimation(Matrix from,Matrix to) {
        if(from==null){
            throw new IllegalArgumentException("Argument 'from' can not be null!");
        }
        if(to==null){
            throw new IllegalArgumentException("Argument 'to' can not be null!");
        }
        fromMatrix.set(from);
        fromMatrix.getValues(fromValues);
        // currentValues starts as the start matrix, so entries that never change keep their start
        // value.
        fromMatrix.getValues(currentValues);

        toMatrix.set(to);
        toMatrix.getValues(toValues);
    }

    public void setFromMatrix(Matrix fromMatrix) {
        this.fromMatrix.set(fromMatrix);
        this.fromMatrix.getValues(fromValues);
        this.fromMatrix.getValues(currentValues);
    }

    public void setToMatrix(Matrix toMatrix) {
        this.toMatrix.set(toMatrix);
        this.toMatrix.getValues(toValues);
    }


    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        if(t!=null){
            for(int i=0;i<9;i++){
                float fromV=fromValues[i];
                float toV=toValues[i];
                // Equal entries are skipped. Others move linearly, so an entry going from 1 to 2
                // is 1.5 at interpolatedTime 0.5.
                if(fromV!=toV){
                    currentValues[i]=fromV+(toV-fromV)*interpolatedTime;
                }
            }
            t.getMatrix().setValues(currentValues);
        }
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return true;
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }
}
