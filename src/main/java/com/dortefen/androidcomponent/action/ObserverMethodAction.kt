package com.dortefen.androidcomponent.action

/**
 * Describes one subscriber method: its name, priority, sticky flag and delay.
 */
data class ObserverMethodAction(val method :String  ,val priority :Int = 0,val sticky :Boolean = false){

     /**
      * delay is outside the primary constructor, so data-class equals, hashCode and copy ignore
      * it.
      */
     var delay :Long = 0
    constructor(delay :Long  ,method: String, priority: Int, sticky: Boolean ) : this(method,priority,sticky){
        this.delay = delay
    }

}
