// SPDX-License-Identifier: MIT
// Stand-in for the Meet contract the app talks to through chain.MeetContract: a registry of
// 65-byte encryption keys and, per recipient, an append-only inbox of sealed signals. Only the
// functions the app calls are here. Compiled by stubs/chain/start.js with the npm package solc.
pragma solidity ^0.8.20;

contract Meet {
    struct Message {
        address from;
        bytes32 session;
        bytes payload;
        uint256 timestamp;
    }

    mapping(address => bytes) public pubkeys;
    mapping(address => Message[]) private inbox;

    function registerPubkey(bytes calldata pubkey) external {
        pubkeys[msg.sender] = pubkey;
    }

    function inboxCount(address who) external view returns (uint256) {
        return inbox[who].length;
    }

    function message(address to, uint256 index)
        external view returns (address from, bytes32 session, bytes memory payload, uint256 timestamp)
    {
        Message storage m = inbox[to][index];
        return (m.from, m.session, m.payload, m.timestamp);
    }

    function send(address to, bytes32 session, bytes calldata payload) public {
        inbox[to].push(Message(msg.sender, session, payload, block.timestamp));
    }

    function sendMany(address[] calldata to, bytes32[] calldata sessions, bytes[] calldata payloads) external {
        require(to.length == sessions.length && to.length == payloads.length, "length mismatch");
        for (uint256 i = 0; i < to.length; i++) send(to[i], sessions[i], payloads[i]);
    }
}
