/*
 * Single callback that hands the chosen search text to its listener.
 */
package com.brimenix.listeners

interface ISearchClickListener {
   fun onClick(text:String)
}
