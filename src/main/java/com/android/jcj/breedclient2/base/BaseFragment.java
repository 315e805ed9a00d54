/*
 * Empty base fragment that passes RxFragment's lifecycle support on to its subclasses.
 */
package com.android.jcj.breedclient2.base;

import com.trello.rxlifecycle2.components.RxFragment;

public class BaseFragment extends RxFragment {

}
