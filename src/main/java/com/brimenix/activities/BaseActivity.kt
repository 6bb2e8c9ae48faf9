package com.brimenix.activities

import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import com.brimenix.R

/**
 * Common parent of the screens: swaps fragments in the R.id.mainFrame container.
 */
open class BaseActivity : AppCompatActivity() {

    /**
     * Shows the fragment in mainFrame with the slide-in animation and adds it to the back stack,
     * so Back returns to the fragment shown before.
     */
    fun replaceFragment(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left)
            .replace(R.id.mainFrame, fragment)
            .addToBackStack(fragment.javaClass.simpleName)
            .commit()
    }

    fun replaceFragmentWithoutAnimation(fragment: Fragment, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction()
            .replace(R.id.mainFrame, fragment)
        if (addToBackStack) {
            transaction.addToBackStack(fragment.javaClass.simpleName)
        }
        transaction.commit()
    }
}
