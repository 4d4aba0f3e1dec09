/*
 * Switches the auth screen's header image to match the pager page: a standby image for page 0 and
 * a sign image for page 1.
 */
package com.seldeza.seldeza.user

import androidx.viewpager2.widget.ViewPager2
import app.client.core.databinding.FragmentAuthBinding
import com.seldeza.seldeza.R

class PageChangeListener(private val b: FragmentAuthBinding) : ViewPager2.OnPageChangeCallback() {
    override fun onPageSelected(position: Int) {
        super.onPageSelected(position)
        // Any other position leaves the current image in place.
        when (position) {
            0 -> b.headerImage.setImageResource(R.drawable.auth_standby)
            1 -> b.headerImage.setImageResource(R.drawable.auth_sign)
        }
    }
}
