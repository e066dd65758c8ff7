-- Two DT declarations; the wares of the first are pasted into the second
insert into Instance (id, type) values (707020001, 1020);
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (707020001, 'BUFFER-FROM', '2001-01-01');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (707020011, 1120, 707020001, 1, 1, 'Bolts');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (707020012, 1120, 707020001, 2, 2, 'Nuts');
insert into Instance (id, type) values (707020002, 1020);
insert into AbstractDTDeclaration (id, outNumber, declarationDate) values (707020002, 'BUFFER-TO', '2001-01-01');
insert into DTWare (id, type, declaration, wareIndex, sortIndex, description) values (707020013, 1120, 707020002, 1, 1, 'Screws');
