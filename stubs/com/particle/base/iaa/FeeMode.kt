// Stand-in for the host SDK base's fee mode; only its type is used.
package com.particle.base.iaa

class FeeMode
