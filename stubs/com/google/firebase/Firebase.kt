// Stand-in for the Firebase SDK entry point (com.google.firebase.Firebase); Firebase is not served here.
package com.google.firebase

object Firebase
