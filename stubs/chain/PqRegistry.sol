// SPDX-License-Identifier: MIT
// Stand-in for the post-quantum key registry the app reads and writes through chain.PqRegistry:
// one bytes value (an ML-KEM public key) per account. Compiled by stubs/chain/start.js with solc.
pragma solidity ^0.8.20;

contract PqRegistry {
    mapping(address => bytes) private keys;

    function keyOf(address who) external view returns (bytes memory) {
        return keys[who];
    }

    function register(bytes calldata key) external {
        keys[msg.sender] = key;
    }
}
