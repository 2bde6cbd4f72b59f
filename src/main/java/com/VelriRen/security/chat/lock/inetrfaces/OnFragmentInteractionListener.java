/*
 * Callback through which fragments hand their host activity an integer action code.
 */
package com.VelriRen.security.chat.lock.inetrfaces;

/**
 * Implemented by the host activity; fragments pass it an action code.
 */
public interface OnFragmentInteractionListener {
    void onFragmentInteraction(int action);
}
