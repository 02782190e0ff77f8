// Stand-in for the host SDK base's chain and wallet names.
package com.particle.base.model

enum class ChainType { Solana, Ethereum }

enum class MobileWCWalletName { SolanaConnect }
