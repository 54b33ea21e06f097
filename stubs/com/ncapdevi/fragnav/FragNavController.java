// Stand-in for FragNav's FragNavController (not served): one fragment stack per tab in one container, with the
// members MainActivity calls; each transaction runs at once, and fragments are added under their own tag.
package com.ncapdevi.fragnav;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FragNavController {
    private final FragmentManager fragmentManager;
    private final int containerId;
    private final List<Stack<Fragment>> stacks = new ArrayList<>();
    private int currentTab;
    private int tagCount;

    public FragNavController(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId,
                             List<Fragment> rootFragments, int startIndex) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
        for (Fragment root : rootFragments) {
            Stack<Fragment> stack = new Stack<>();
            stack.push(root);
            stacks.add(stack);
        }
        currentTab = startIndex;
        FragmentTransaction ft = fragmentManager.beginTransaction();
        // Fragments the manager restored into the container give way to the new stacks.
        for (Fragment restored : fragmentManager.getFragments()) {
            if (restored.getId() == containerId) {
                ft.remove(restored);
            }
        }
        show(ft, getCurrentFrag());
    }

    public void switchTab(int index) {
        if (index == currentTab) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.detach(getCurrentFrag());
        currentTab = index;
        show(ft, getCurrentFrag());
    }

    public void push(Fragment fragment) {
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.detach(getCurrentFrag());
        getCurrentStack().push(fragment);
        show(ft, fragment);
    }

    public void pop() {
        Stack<Fragment> stack = getCurrentStack();
        if (stack.size() < 2) {
            return;
        }
        FragmentTransaction ft = fragmentManager.beginTransaction();
        ft.remove(stack.pop());
        show(ft, stack.peek());
    }

    public Stack<Fragment> getCurrentStack() {
        return stacks.get(currentTab);
    }

    public Fragment getCurrentFrag() {
        return getCurrentStack().peek();
    }

    /** Attaches a fragment detached earlier, else adds it under a new tag, and runs the transaction now. */
    private void show(FragmentTransaction ft, Fragment fragment) {
        if (fragment.isDetached()) {
            ft.attach(fragment);
        } else {
            ft.add(containerId, fragment, fragment.getClass().getName() + (tagCount++));
        }
        ft.commit();
        fragmentManager.executePendingTransactions();
    }
}
