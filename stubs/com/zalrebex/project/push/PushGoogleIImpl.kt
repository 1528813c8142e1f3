// Stand-in for Firebase Cloud Messaging (not rebuilt here): the push kit that MainApp hands out.
package com.zalrebex.project.push

class PushGoogleIImpl : IPushKit
