// Stand-in for the Play services Task: here always an already completed task, so a listener
// added to it is told at once.
package com.google.android.gms.tasks;

public class Task<TResult> {
    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
